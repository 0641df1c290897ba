// Stand-in for Minecraft's MapColor, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.material;

public class MapColor {
}
