// Stand-in for Minecraft's Heightmap, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    /**
     * Lacks Minecraft's WORLD_SURFACE_WG and OCEAN_FLOOR_WG types, so these ordinals differ from
     * the real enum.
     */
    public enum Types {
        WORLD_SURFACE,
        OCEAN_FLOOR,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
