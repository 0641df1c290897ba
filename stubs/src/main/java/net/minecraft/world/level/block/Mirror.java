// Stand-in for Minecraft's Mirror, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK
}
