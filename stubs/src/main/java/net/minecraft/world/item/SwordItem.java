// Stand-in for Minecraft's SwordItem, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public class SwordItem {
}
