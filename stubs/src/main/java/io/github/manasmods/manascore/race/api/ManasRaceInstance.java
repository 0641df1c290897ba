// Stand-in for ManasCore's ManasRaceInstance, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.race.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** One entity's race: the race and a free tag. */
public class ManasRaceInstance {
    private final ManasRace race;
    private final ResourceLocation raceId;
    private CompoundTag tag;
    private boolean dirty;

    public ManasRaceInstance(ManasRace race) {
        this(race, race.getRegistryName());
    }

    private ManasRaceInstance(ManasRace race, ResourceLocation raceId) {
        this.race = race;
        this.raceId = raceId;
    }

    public ManasRace getRace() {
        return race;
    }

    public ResourceLocation getRaceId() {
        return raceId;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag;
        markDirty();
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        if (raceId != null) nbt.putString("race", raceId.toString());
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    /** Reads an instance written by {@link #toNBT()}; null when the race is not registered. */
    public static ManasRaceInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("race"));
        ManasRace race = id == null ? null : RaceAPI.getRaceRegistry().get(id);
        if (race == null) return null;
        ManasRaceInstance instance = new ManasRaceInstance(race, id);
        if (nbt.contains("tag")) instance.tag = nbt.getCompound("tag").copy();
        return instance;
    }
}
