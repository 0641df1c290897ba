package com.jz.jeremistensura.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

/**
 * A passive Domain barrier layer (outer shells and inner layers). DomainManager places and restores it and
 * tracks barrier HP; the block itself drops nothing and can't be pushed.
 */
public final class RestlessDomainBlock extends Block {
    private final MapCodec<RestlessDomainBlock> codec = MapCodec.unit(() -> this);

    public RestlessDomainBlock(float destroyTime, float explosionResistance, int lightLevel) {
        super(BlockBehaviour.Properties.of()
                .strength(destroyTime, explosionResistance)
                .lightLevel(ignored -> lightLevel)
                .noLootTable()
                .pushReaction(PushReaction.BLOCK));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return codec;
    }
}
