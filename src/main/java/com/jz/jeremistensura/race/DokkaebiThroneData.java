/*
 * Persists at most one owner UUID for the whole server in overworld SavedData, so ownership
 * survives restarts and the owner logging off. claim succeeds only for a free throne or the
 * current owner, and then hands off to force. release clears the owner only when the caller is
 * that owner, while force replaces any owner. Each mutator calls setDirty only when the value
 * really changes. The UUID is written under "Owner" only while one is set.
 */
package com.jz.jeremistensura.race;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** The world's single Dokkaebi King throne, kept while its owner is offline. */
public final class DokkaebiThroneData extends SavedData {
    private static final String FILE = "jeremis_tensura_dokkaebi_throne";
    private static final Factory<DokkaebiThroneData> FACTORY = new Factory<>(DokkaebiThroneData::new, DokkaebiThroneData::load);
    private UUID owner;

    public static DokkaebiThroneData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public UUID owner() {
        return owner;
    }

    /** True when the throne was free or already this player's; the player then owns it. */
    public boolean claim(UUID player) {
        // A null player fails, and another player's ownership blocks the claim. Claiming a throne
        // you already own returns true without marking the data dirty, because force sees no
        // change.
        if (player == null || owner != null && !owner.equals(player)) return false;
        force(player);
        return true;
    }

    public void release(UUID player) {
        if (player != null && player.equals(owner)) {
            owner = null;
            setDirty();
        }
    }

    /**
     * Overrides whoever owns the throne; a null player, or the current owner, changes nothing.
     */
    public void force(UUID player) {
        if (player != null && !player.equals(owner)) {
            owner = player;
            setDirty();
        }
    }

    private static DokkaebiThroneData load(CompoundTag tag, HolderLookup.Provider registries) {
        DokkaebiThroneData data = new DokkaebiThroneData();
        // A tag without "Owner" loads as an unowned throne.
        if (tag.hasUUID("Owner")) data.owner = tag.getUUID("Owner");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (owner != null) tag.putUUID("Owner", owner);
        return tag;
    }
}
