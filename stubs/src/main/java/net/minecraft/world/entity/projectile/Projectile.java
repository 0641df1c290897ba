// Stand-in for Minecraft's Projectile, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
