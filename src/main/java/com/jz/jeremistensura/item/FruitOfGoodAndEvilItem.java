/*
 * Gives the fruit its right-click behaviour: on the server, the player and hand go to
 * CosmicAwakeningManager.consumeFruit, which decides whether the fruit takes effect.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public final class FruitOfGoodAndEvilItem extends Item {
    public FruitOfGoodAndEvilItem() {
        super(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The client reports success at once so the hand swings without waiting; the server alone
        // decides the outcome.
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), true);
        }
        if (player instanceof ServerPlayer serverPlayer && CosmicAwakeningManager.consumeFruit(serverPlayer, hand)) {
            return InteractionResultHolder.consume(player.getItemInHand(hand));
        }
        // Reached when consumeFruit returns false or the user is not a server player; the refusal
        // shows on the action bar, and fail leaves the stack untouched here.
        player.displayClientMessage(Component.literal("Only an awakened Constellation or Demon King can rewrite their side with this fruit."), true);
        return InteractionResultHolder.fail(player.getItemInHand(hand));
    }

}
