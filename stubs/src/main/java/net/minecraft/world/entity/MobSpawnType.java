// Stand-in for Minecraft's MobSpawnType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    SPAWNER,
    SPAWN_EGG,
    COMMAND,
    EVENT,
    MOB_SUMMONED
}
