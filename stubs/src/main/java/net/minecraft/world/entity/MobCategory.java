// Stand-in for Minecraft's MobCategory, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    WATER_CREATURE,
    MISC
}
