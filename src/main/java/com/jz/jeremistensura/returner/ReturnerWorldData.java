/*
 * Hands each owner UUID one numbered cell whose centre lies on the X axis, and remembers an
 * optional camp point per owner, all persisted in one overworld SavedData file. allocate is the
 * only way cells are created. It returns the owner's existing cell, or else takes the next index
 * from a counter that only grows and is saved with the cells, so indices are not handed out twice
 * across restarts. Every change calls setDirty so the storage writes the file.
 */
package com.jz.jeremistensura.returner;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The Returner world's cells: one permanent cell per owner, centres 10,000 blocks apart along X, never reused.
 */
public final class ReturnerWorldData extends SavedData {
    private static final String FILE = "jeremis_tensura_returner_cells";
    /**
     * Distance between successive cell centres along X.
     */
    private static final int SPACING = 10_000;
    private static final SavedData.Factory<ReturnerWorldData> FACTORY = new SavedData.Factory<>(
            ReturnerWorldData::new, ReturnerWorldData::load);

    public record Cell(int index, int centerX, int centerZ, long seed) {
    }

    private final Map<UUID, Cell> cells = new HashMap<>();
    private final Map<UUID, int[]> camps = new HashMap<>();
    /**
     * Next index to hand out; it is loaded from "NextIndex" so counting continues after a reload.
     */
    private int nextIndex;

    public static ReturnerWorldData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public Cell allocate(UUID owner) {
        Cell existing = cells.get(owner);
        if (existing != null) {
            return existing;
        }
        int index = nextIndex++;
        // Centre X is (index + 1) × 10,000, so index 0 sits at 10,000 and index 2 at 30,000,
        // leaving the origin unused. Z is always 0, and the seed is drawn once and then kept.
        Cell cell = new Cell(index, (index + 1) * SPACING, 0, new Random().nextLong());
        cells.put(owner, cell);
        setDirty();
        return cell;
    }

    /**
     * Replaces any earlier camp for the same owner.
     */
    public void setCamp(UUID owner, int x, int z) {
        camps.put(owner, new int[]{x, z});
        setDirty();
    }

    private static ReturnerWorldData load(CompoundTag root, HolderLookup.Provider registries) {
        ReturnerWorldData data = new ReturnerWorldData();
        data.nextIndex = root.getInt("NextIndex");
        ListTag list = root.getList("Cells", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            UUID owner = entry.getUUID("Owner");
            data.cells.put(owner, new Cell(entry.getInt("Index"), entry.getInt("X"), entry.getInt("Z"), entry.getLong("Seed")));
            // Camps are stored inside their owner's cell entry, so a camp is only read back for an
            // owner that has a cell.
            if (entry.contains("CampX")) {
                data.camps.put(owner, new int[]{entry.getInt("CampX"), entry.getInt("CampZ")});
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        cells.forEach((owner, cell) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", owner);
            entry.putInt("Index", cell.index());
            entry.putInt("X", cell.centerX());
            entry.putInt("Z", cell.centerZ());
            entry.putLong("Seed", cell.seed());
            int[] camp = camps.get(owner);
            if (camp != null) {
                entry.putInt("CampX", camp[0]);
                entry.putInt("CampZ", camp[1]);
            }
            list.add(entry);
        });
        root.put("Cells", list);
        root.putInt("NextIndex", nextIndex);
        return root;
    }
}
