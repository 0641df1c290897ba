// Stand-in for Minecraft's Tier, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    int getEnchantmentValue();
}
