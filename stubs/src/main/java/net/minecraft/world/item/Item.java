// Stand-in for Minecraft's Item, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public class Item {
}
