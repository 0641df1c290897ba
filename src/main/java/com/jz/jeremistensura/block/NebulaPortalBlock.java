/*
 * Makes one end of a linked Nebula Portal pair: using it travels to the other end, while sneaking
 * and using it hands the pair back through NebulaPortalManager.dismantle. The block cannot be
 * broken, can't be pushed and glows at level 10. Both actions run only on the server.
 */
package com.jz.jeremistensura.block;

import com.jz.jeremistensura.nebula.NebulaPortalManager;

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

/** One endpoint of a linked Nebula Portal pair: use it to travel, sneak-use it to recover the pair. */
public final class NebulaPortalBlock extends Block {
    public NebulaPortalBlock() {
        // Unbreakable and lootless, so a portal leaves the world only by being dismantled.
        super(BlockBehaviour.Properties.of()
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .pushReaction(PushReaction.BLOCK)
                .lightLevel(ignored -> 10));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // Sneaking decides between dismantling and travel; both receive the clicked position
            // to find the pair.
            if (player.isShiftKeyDown()) NebulaPortalManager.dismantle(serverPlayer, pos);
            else NebulaPortalManager.travel(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
