/*
 * Lets a player use up a knowledge fragment through ReturnerManager. The item is removed only on
 * the server, only when the manager reports that it accepted the fragment, and not in creative
 * mode.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.returner.ReturnerManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public final class ReturnerKnowledgeFragmentItem extends Item {
    public ReturnerKnowledgeFragmentItem() {
        super(new Item.Properties().stacksTo(64).rarity(Rarity.RARE));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }
        // A non-server player or a refusal from the manager falls through to fail, and the stack
        // stays untouched.
        if (player instanceof ServerPlayer serverPlayer && ReturnerManager.consumeKnowledgeFragment(serverPlayer)) {
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }
}
