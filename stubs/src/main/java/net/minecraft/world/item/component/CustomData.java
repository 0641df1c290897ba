// Stand-in for Minecraft's CustomData, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item.component;

public class CustomData {
}
