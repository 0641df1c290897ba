// Stand-in for Minecraft's PathfinderMob, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

public class PathfinderMob {
}
