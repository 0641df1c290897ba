// Stand-in for Minecraft's AABB, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.phys;

public class AABB {
}
