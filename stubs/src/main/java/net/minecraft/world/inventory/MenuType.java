// Stand-in for Minecraft's MenuType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.inventory;

public class MenuType {
}
