/*
 * Defines an unbreakable, non-solid portal block with light level 7. When a server-side player
 * overlaps it, the block passes that player and the block position to
 * SubwayScenarioManager.usePortal.
 */
package com.jz.jeremistensura.block;

import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public final class SubwayPortalBlock extends Block {
    /**
     * The codec ignores its properties argument and always builds a fresh block with the fixed
     * settings from the constructor.
     */
    public static final MapCodec<SubwayPortalBlock> CODEC = simpleCodec(ignored -> new SubwayPortalBlock());

    public SubwayPortalBlock() {
        // Hardness -1 makes the block unbreakable. Without collision, entities can move into its
        // space so entityInside fires. PushReaction.BLOCK stops pistons from moving it.
        super(BlockBehaviour.Properties.of()
                .strength(-1.0F, 3_600_000.0F)
                .noCollission()
                .noOcclusion()
                .noLootTable()
                .pushReaction(PushReaction.BLOCK)
                .lightLevel(ignored -> 7));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // The client copy of the level is skipped, and so is any entity that is not a server
        // player, such as mobs and items.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            SubwayScenarioManager.usePortal(player, pos);
        }
    }
}
