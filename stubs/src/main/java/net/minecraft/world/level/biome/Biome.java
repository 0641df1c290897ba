// Stand-in for Minecraft's Biome, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.biome;

public class Biome {
}
