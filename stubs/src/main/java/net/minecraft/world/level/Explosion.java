// Stand-in for Minecraft's Explosion, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record Explosion(Entity source, Vec3 center, float radius, boolean fire) {
}
