/*
 * Uses up the seal to sever one sponsor relation of the player. A player with a permanent sponsor
 * record has their constellation contract severed, and any other player has their NPC sponsor bond
 * reset. The seal is removed only when the chosen path reports success.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.npc.NpcSponsorManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Ends the player's permanent Constellation contract, or else its NPC Sponsor bond, for 5% of current EP. */
public class SponsorSeveranceSealItem extends Item {
    public SponsorSeveranceSealItem() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return InteractionResultHolder.sidedSuccess(stack, true);
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.fail(stack);
        // Only one path is tried. If the permanent-record path fails, the NPC sponsor reset is not
        // attempted as a fallback.
        boolean severed = RegressorCommand.hasPermanentSponsorRecord(serverPlayer)
                ? RegressorCommand.severPlayerConstellationContract(serverPlayer)
                : NpcSponsorManager.resetWithSeveranceSeal(serverPlayer);
        if (!severed) return InteractionResultHolder.fail(stack);
        // The stack shrinks even in creative mode, because this item has no instabuild check.
        stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Severs your Sponsor bond for 5% of your current EP.").withStyle(ChatFormatting.GRAY));
    }
}
