// Stand-in for Minecraft's Tiers, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public enum Tiers {
}
