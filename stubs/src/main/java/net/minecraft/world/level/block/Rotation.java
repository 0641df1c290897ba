// Stand-in for Minecraft's Rotation, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90
}
