/*
 * Turns the block that is placed above a headquarters beacon into the way out of the Nebula
 * dimension: using it with an empty hand on the server sends the player to
 * NebulaManager.exitHeadquarters. The block cannot be mined, barely yields to explosions, can't be
 * pushed and gives off full light.
 */
package com.jz.jeremistensura.block;

import com.jz.jeremistensura.nebula.NebulaManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** The permanent center block above a headquarters beacon: use it to leave the Nebula dimension. */
public final class NebulaExitBlock extends Block {
    public NebulaExitBlock() {
        // Hardness -1 makes it unbreakable, and there is no loot table, so mining or blasting
        // leaves no item.
        super(BlockBehaviour.Properties.of()
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .pushReaction(PushReaction.BLOCK)
                .lightLevel(ignored -> 15));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server side acts; the client just reports success so the hand swings.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) NebulaManager.exitHeadquarters(serverPlayer);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
