// Stand-in for Minecraft's CreativeModeTab, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public class CreativeModeTab {
}
