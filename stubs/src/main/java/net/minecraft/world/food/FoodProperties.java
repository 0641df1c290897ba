// Stand-in for Minecraft's FoodProperties, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.food;

/** What eating an item restores: nutrition, saturation (already scaled) and whether a full player may eat it. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    public int eatDurationTicks() {
        return 32;
    }
}
