// Stand-in for Minecraft's Inventory, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A player's 36 main slots (0-8 the hotbar), 4 armour slots and the offhand, addressed as one container of 41. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        // No hotbar check here; Minecraft gives EMPTY when selected lies outside 0 to 8.
        return this.items.get(this.selected);
    }

    /** Lets each stack's item see the tick (Item.inventoryTick), as the player's tick does. */
    public void tick() {
        for (List<ItemStack> compartment : List.of(this.items, this.armor, this.offhand)) {
            for (int i = 0; i < compartment.size(); i++) {
                ItemStack stack = compartment.get(i);
                // Only the main compartment's slot can be marked selected here; Minecraft passes
                // selected == i for armour and offhand slots too.
                if (!stack.isEmpty()) stack.getItem().inventoryTick(stack, this.player.level(), this.player, i, compartment == this.items && i == this.selected);
            }
        }
    }

    @Override
    public int getContainerSize() {
        return this.items.size() + this.armor.size() + this.offhand.size();
    }

    private List<ItemStack> compartment(int slot) {
        if (slot < this.items.size()) return this.items;
        if (slot < this.items.size() + this.armor.size()) return this.armor;
        return this.offhand;
    }

    private int offset(int slot) {
        if (slot < this.items.size()) return slot;
        if (slot < this.items.size() + this.armor.size()) return slot - this.items.size();
        return slot - this.items.size() - this.armor.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= this.getContainerSize()) return ItemStack.EMPTY;
        return this.compartment(slot).get(this.offset(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < this.getContainerSize()) this.compartment(slot).set(this.offset(slot), stack);
    }

    public int getFreeSlot() {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    /** Merges the stack into matching stacks, then empty slots; the stack shrinks by what went in. True if all of it did. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack existing : this.items) {
            if (stack.isEmpty()) break;
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = this.getFreeSlot();
            if (free < 0) return false;
            this.items.set(free, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        }
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!this.add(stack) && !stack.isEmpty()) this.player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < this.getContainerSize(); i++) {
            ItemStack here = this.getItem(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < this.getContainerSize(); i++) {
            if (!this.getItem(i).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public void clearContent() {
        Collections.fill(this.items, ItemStack.EMPTY);
        Collections.fill(this.armor, ItemStack.EMPTY);
        Collections.fill(this.offhand, ItemStack.EMPTY);
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < this.getContainerSize(); i++) {
            ItemStack stack = this.getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag tag = new CompoundTag();
            // Slots go out as 0 to 40 in an int; Minecraft writes a byte Slot, with armour at 100
            // to 103 and offhand at 150.
            tag.putInt("Slot", i);
            list.add(stack.save(this.player.registryAccess(), tag));
        }
        return list;
    }

    public void load(ListTag list) {
        this.clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            this.setItem(tag.getInt("Slot"), ItemStack.parseOptional(this.player.registryAccess(), tag));
        }
    }
}
