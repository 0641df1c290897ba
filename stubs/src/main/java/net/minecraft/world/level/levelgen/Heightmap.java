// Stand-in for Minecraft's Heightmap, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
