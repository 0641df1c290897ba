// Stand-in for Minecraft's Vec3, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.phys;

public class Vec3 {
}
