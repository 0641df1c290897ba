// Stand-in for Minecraft's Inventory, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.player;

public class Inventory {
}
