// Stand-in for Minecraft's FoodData, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

/** A player's food level and saturation; nothing drains them on this host. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return this.foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return this.saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    public void eat(int food, float saturationModifier) {
        this.foodLevel = Math.min(this.foodLevel + food, 20);
        this.saturationLevel = Math.min(this.saturationLevel + food * saturationModifier * 2.0F, this.foodLevel);
    }

    public void eat(FoodProperties food) {
        this.foodLevel = Math.min(this.foodLevel + food.nutrition(), 20);
        this.saturationLevel = Math.min(this.saturationLevel + food.saturation(), this.foodLevel);
    }

    public boolean needsFood() {
        return this.foodLevel < 20;
    }

    /**
     * Writes only food level and saturation; Minecraft also saves the food tick timer and the
     * exhaustion level.
     */
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("foodLevel", this.foodLevel);
        tag.putFloat("foodSaturationLevel", this.saturationLevel);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("foodLevel")) {
            this.foodLevel = tag.getInt("foodLevel");
            this.saturationLevel = tag.getFloat("foodSaturationLevel");
        }
    }
}
