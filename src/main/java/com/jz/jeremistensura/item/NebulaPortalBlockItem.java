/*
 * Holds a portal block item whose stack carries the identifiers of one purchased pair, and lets
 * the server decide whether each placement is allowed. The factory writes the pair, nebula and
 * purchaser UUIDs into the stack's custom data, and the readers pull single UUIDs back out. On the
 * server, placement first asks NebulaPortalManager, then runs normal block placement, and
 * registers the clicked position as an endpoint only when that placement went through.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.nebula.NebulaPortalManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/** A Nebula Portal block bound to its purchased pair; placement is validated and registered by the server. */
public final class NebulaPortalBlockItem extends BlockItem {
    public NebulaPortalBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** Two linked blocks of one purchased pair. */
    public static ItemStack create(BlockItem item, UUID pairId, UUID nebulaId, UUID purchaserId) {
        // The stack holds two items, one for each endpoint, and both share the same custom data
        // tag.
        ItemStack stack = new ItemStack(item, 2);
        CompoundTag tag = new CompoundTag();
        tag.putUUID("PairId", pairId);
        tag.putUUID("NebulaId", nebulaId);
        tag.putUUID("PurchaserId", purchaserId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public static UUID pairId(ItemStack stack) {
        return id(stack, "PairId");
    }

    public static UUID nebulaId(ItemStack stack) {
        return id(stack, "NebulaId");
    }

    private static UUID id(ItemStack stack, String key) {
        // A stack with no custom data reads as an empty tag, so hasUUID fails and the caller gets
        // null instead of an exception.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(key) ? tag.getUUID(key) : null;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // The client runs normal placement as a prediction without checking anything, and the
        // server's result decides what stays.
        if (context.getLevel().isClientSide()) return super.place(context);
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        UUID pairId = pairId(stack);
        BlockPos pos = context.getClickedPos();
        // A stack with no PairId never places, whatever the manager would say.
        if (pairId == null || !NebulaPortalManager.canPlace(player, pos, stack)) return InteractionResult.FAIL;
        InteractionResult result = super.place(context);
        // The endpoint is registered only when the base placement consumed the action, so a
        // blocked or failed placement never records a position.
        if (result.consumesAction()) NebulaPortalManager.registerPlacedEndpoint(player, pos, pairId);
        return result;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        UUID pairId = pairId(stack);
        // Only the first eight characters of the UUID string are shown, which is its first hex
        // group.
        tooltip.add(Component.literal(pairId == null ? "Unlinked portal block" : "Portal pair " + pairId.toString().substring(0, 8))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
