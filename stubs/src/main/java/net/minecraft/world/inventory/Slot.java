// Stand-in for Minecraft's Slot, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    /**
     * Uses only the stack's limit, while Minecraft's slot also caps by the container's own
     * maximum.
     */
    public int getMaxStackSize(ItemStack stack) {
        return stack.getMaxStackSize();
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public int getContainerSlot() {
        return slot;
    }

    public void setChanged() {
        container.setChanged();
    }
}
