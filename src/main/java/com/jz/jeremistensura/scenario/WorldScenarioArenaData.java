/*
 * SavedData kept in the overworld's data storage holds one optional XZ rectangle. The rectangle is
 * normalised so that each min value never exceeds its max value. get loads the data or creates it
 * on demand. setArea and clearArea mark the data dirty so the game writes it through save, and
 * load rebuilds it from the same five keys.
 */
package com.jz.jeremistensura.scenario;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** The operator-set rectangle where World Scenario bosses spawn, stored with the overworld. */
public final class WorldScenarioArenaData extends SavedData {
    private static final String FILE = "jeremis_tensura_world_scenario_arena";
    /**
     * The factory supplies an empty instance when no stored file exists and uses load when one
     * does.
     */
    private static final Factory<WorldScenarioArenaData> FACTORY = new Factory<>(WorldScenarioArenaData::new,
            WorldScenarioArenaData::load);

    private boolean hasArea;
    private int minX;
    private int minZ;
    private int maxX;
    private int maxZ;

    public static WorldScenarioArenaData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public void setArea(int x1, int z1, int x2, int z2) {
        // Corners may be given in any order. For example, (10, -5) and (-3, 20) become min (-3,
        // -5) and max (10, 20).
        minX = Math.min(x1, x2);
        maxX = Math.max(x1, x2);
        minZ = Math.min(z1, z2);
        maxZ = Math.max(z1, z2);
        hasArea = true;
        setDirty();
    }

    public void clearArea() {
        // Only the flag changes, so the min and max getters still return the last rectangle;
        // hasArea tells whether those bounds apply.
        hasArea = false;
        setDirty();
    }

    public boolean hasArea() {
        return hasArea;
    }

    public int minX() {
        return minX;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxZ() {
        return maxZ;
    }

    private static WorldScenarioArenaData load(CompoundTag tag, HolderLookup.Provider registries) {
        WorldScenarioArenaData data = new WorldScenarioArenaData();
        // A tag missing these keys reads as false and 0, which gives an instance with no area.
        data.hasArea = tag.getBoolean("HasArea");
        data.minX = tag.getInt("MinX");
        data.minZ = tag.getInt("MinZ");
        data.maxX = tag.getInt("MaxX");
        data.maxZ = tag.getInt("MaxZ");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("HasArea", hasArea);
        tag.putInt("MinX", minX);
        tag.putInt("MinZ", minZ);
        tag.putInt("MaxX", maxX);
        tag.putInt("MaxZ", maxZ);
        return tag;
    }
}
