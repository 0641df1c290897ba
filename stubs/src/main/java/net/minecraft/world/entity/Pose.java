// Stand-in for Minecraft's Pose, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    CROUCHING,
    DYING
}
