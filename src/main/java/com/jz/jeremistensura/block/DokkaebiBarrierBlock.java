package com.jz.jeremistensura.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

/** The unbreakable, see-through wall of Dokkaebi arenas, caps and detention cells. It drops nothing. */
public final class DokkaebiBarrierBlock extends Block {
    public DokkaebiBarrierBlock() {
        super(BlockBehaviour.Properties.of()
                .strength(-1.0F, 3_600_000.0F)
                .noOcclusion()
                .noLootTable()
                .pushReaction(PushReaction.BLOCK));
    }
}
