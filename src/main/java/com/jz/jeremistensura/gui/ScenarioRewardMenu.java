/*
 * Provides a one-slot container where a sponsor places the item reward for a scenario draft aimed
 * at a target player. Every change to the slot calls record, which copies the current stack into
 * ScenarioDrafts for the sponsor and the online target. Closing the menu hands the stack back to
 * the sponsor and queues the scenario editor to reopen. Only the server instance has a sponsor;
 * the client instance is built from the buffer with just the target UUID, so it records and
 * returns nothing.
 */
package com.jz.jeremistensura.gui;

import java.util.UUID;

import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.scenario.ScenarioDrafts;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * One-slot "Reward Container" of the scenario editor: the stack placed in it is recorded exactly as the draft's
 * item reward and handed back when the container closes; it is escrowed only when the scenario is created.
 */
public class ScenarioRewardMenu extends AbstractContainerMenu {
    private final SimpleContainer reward = new SimpleContainer(1);
    private final UUID target;
    private final ServerPlayer sponsor;

    public ScenarioRewardMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, buf.readUUID(), null);
    }

    private ScenarioRewardMenu(int containerId, Inventory inventory, UUID target, ServerPlayer sponsor) {
        super(ModMenus.SCENARIO_REWARD_MENU.get(), containerId);
        this.target = target;
        this.sponsor = sponsor;
        // Menu slot 0 is the reward slot. Slots 1 to 27 are the main inventory and 28 to 36 the
        // hotbar, a layout that quickMoveStack depends on.
        addSlot(new Slot(reward, 0, 80, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only items whose registry id ConstellationItemWhitelist allows can be put into
                // the reward slot, whether by hand or by shift-click.
                return ConstellationItemWhitelist.isAllowed(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }

            @Override
            public void setChanged() {
                super.setChanged();
                // Recording after every change keeps the draft equal to what the slot holds,
                // including an empty stack once the item is taken out.
                record();
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Maps menu slots 1 to 27 onto inventory slots 9 to 35; for example, row 1 column
                // 2 is inventory slot 20.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
    }

    public static void open(ServerPlayer sponsor, ServerPlayer target) {
        UUID targetId = target.getUUID();
        sponsor.openMenu(new SimpleMenuProvider(
                (id, inventory, player) -> new ScenarioRewardMenu(id, inventory, targetId, sponsor),
                Component.literal("Reward Container")), buf -> buf.writeUUID(targetId));
    }

    private ServerPlayer targetPlayer() {
        // Returns null when there is no sponsor (client side), no server, or the target is
        // offline; record and removed then skip their draft and reopen steps.
        return sponsor == null || sponsor.getServer() == null ? null
                : sponsor.getServer().getPlayerList().getPlayer(target);
    }

    private void record() {
        ServerPlayer incarnation = targetPlayer();
        if (incarnation != null) {
            ScenarioDrafts.setRewardItem(sponsor, incarnation, reward.getItem(0).copy());
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == 0) {
            // A shift-click on the reward slot fills the inventory from its end, which means the
            // hotbar first.
            if (!moveItemStackTo(stack, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!slots.getFirst().mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            // Marks the source slot changed so the move is seen; when that slot is the reward
            // slot, this also records the remainder.
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (sponsor == null) {
            return;
        }
        // removeItemNoUpdate empties the container without going through the slot's setChanged, so
        // the recorded draft keeps the item while the stack goes back to the player, or is dropped
        // if the inventory is full.
        ItemStack stack = reward.removeItemNoUpdate(0);
        if (!stack.isEmpty() && !player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        ServerPlayer incarnation = targetPlayer();
        if (incarnation != null) {
            // Hands queueOpen a callback that opens the scenario editor for this target, given the
            // player that queueOpen supplies when it runs.
            ScenarioTensuraMenus.queueOpen(sponsor, current -> ScenarioTensuraMenus.open(current, incarnation));
        }
    }
}
