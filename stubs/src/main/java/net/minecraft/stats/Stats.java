// Stand-in for Minecraft's Stats, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

/** The custom statistics that the mod reads. */
public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("minecraft:custom");
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
    public static final ResourceLocation TIME_SINCE_REST = ResourceLocation.withDefaultNamespace("time_since_rest");
    public static final ResourceLocation RAID_WIN = ResourceLocation.withDefaultNamespace("raid_win");

    private Stats() {
    }
}
