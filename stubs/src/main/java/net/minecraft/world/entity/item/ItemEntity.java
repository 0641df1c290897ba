// Stand-in for Minecraft's ItemEntity, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack lying in the level. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        this.setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() {
        return this.item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return this.pickupDelay > 0;
    }

    @Override
    public void tick() {
        super.tick();
        // Counts down even from 32767, which Minecraft never decrements.
        if (this.pickupDelay > 0) this.pickupDelay--;
        if (this.item.isEmpty() || this.tickCount >= 6000) this.discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the delay is saved; Minecraft also writes the stack, age and health.
        tag.putInt("PickupDelay", this.pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.pickupDelay = tag.getInt("PickupDelay");
    }
}
