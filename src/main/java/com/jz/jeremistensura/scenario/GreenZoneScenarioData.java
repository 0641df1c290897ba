/*
 * Holds a single compound describing the current Green Zone run in an overworld SavedData file.
 * Both reading and storing copy the compound, so a caller's edits only take effect when passed
 * back through store, which also marks the data dirty for saving.
 */
package com.jz.jeremistensura.scenario;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** The saved state of the active Green Zone run, stored with the overworld. */
public final class GreenZoneScenarioData extends SavedData {
    private static final String FILE = "jeremis_tensura_green_zone";
    private static final Factory<GreenZoneScenarioData> FACTORY = new Factory<>(GreenZoneScenarioData::new,
            GreenZoneScenarioData::load);

    private CompoundTag state = new CompoundTag();

    public static GreenZoneScenarioData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public CompoundTag state() {
        return state.copy();
    }

    public void store(CompoundTag value) {
        // Null is stored as an empty compound, the same state that clear leaves.
        state = value == null ? new CompoundTag() : value.copy();
        setDirty();
    }

    public void clear() {
        state = new CompoundTag();
        setDirty();
    }

    private static GreenZoneScenarioData load(CompoundTag tag, HolderLookup.Provider registries) {
        GreenZoneScenarioData data = new GreenZoneScenarioData();
        // A missing "State" key loads as an empty compound.
        data.state = tag.getCompound("State").copy();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("State", state.copy());
        return tag;
    }
}
