// Stand-in for Minecraft's Level, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level;

public class Level {
}
