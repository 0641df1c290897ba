// Stand-in for Minecraft's UseAnim, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public enum UseAnim {
}
