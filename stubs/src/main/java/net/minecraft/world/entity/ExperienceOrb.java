// Stand-in for Minecraft's ExperienceOrb, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** Experience dropped in the level, worth a number of points. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        this.setPos(x, y, z);
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.tickCount >= 6000) this.discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Value", this.value);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.value = tag.getInt("Value");
    }
}
