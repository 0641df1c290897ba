// Stand-in for Minecraft's Rarity, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
