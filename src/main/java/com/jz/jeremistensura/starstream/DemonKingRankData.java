/*
 * Stores a server-wide Demon King ranking that is persisted with the overworld's saved data. Rank
 * 1 is the top, and 0 means unranked. Joining, leaving, a victory and loading each end with
 * normalize. That call renumbers ranks as a gap-free 1..n sequence, with ties broken by UUID
 * string. Every change except loading marks the data dirty so it is saved.
 */
package com.jz.jeremistensura.starstream;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/* A compact mutually exclusive ladder: the victor takes the defeated rank and
   all existing records between the two ranks move downward by one. */
public final class DemonKingRankData extends SavedData {
    private static final String FILE = "jeremis_tensura_demon_king_ranks";
    private static final Factory<DemonKingRankData> FACTORY = new Factory<>(DemonKingRankData::new, DemonKingRankData::load);
    private final Map<UUID, Integer> ranks = new LinkedHashMap<>();

    public static DemonKingRankData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public int rank(UUID player) {
        // An unknown or null player reads as 0, which is why callers test for a positive rank.
        return player == null ? 0 : Math.max(0, ranks.getOrDefault(player, 0));
    }

    public int join(UUID player) {
        if (player == null) return 0;
        int existing = rank(player);
        if (existing > 0) return existing;
        // A newcomer goes to the bottom, one below the current largest rank, or to 1 when the map
        // is empty.
        int next = ranks.values().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        ranks.put(player, next);
        normalize();
        setDirty();
        return rank(player);
    }

    public void leave(UUID player) {
        // Removing a player leaves a gap, and normalize closes it so everyone below moves up by
        // one.
        if (player == null || ranks.remove(player) == null) return;
        normalize();
        setDirty();
    }

    public boolean recordVictory(UUID killer, UUID defeated) {
        int killerRank = rank(killer);
        int defeatedRank = rank(defeated);
        // Only a lower-placed player (higher number) who beats a ranked, better-placed player
        // moves. Example: killer 5 beats defeated 2, so the killer becomes 2 and the players at 2,
        // 3 and 4 become 3, 4 and 5.
        if (killerRank <= 0 || defeatedRank <= 0 || killerRank <= defeatedRank) return false;
        for (Map.Entry<UUID, Integer> entry : ranks.entrySet()) {
            int value = entry.getValue();
            if (entry.getKey().equals(killer)) entry.setValue(defeatedRank);
            else if (value >= defeatedRank && value < killerRank) entry.setValue(value + 1);
        }
        normalize();
        setDirty();
        return true;
    }

    private void normalize() {
        List<Map.Entry<UUID, Integer>> ordered = new ArrayList<>(ranks.entrySet());
        // Sorting by rank and then UUID string makes duplicate ranks resolve the same way every
        // time, for example after a load.
        ordered.sort(Comparator.comparingInt(Map.Entry<UUID, Integer>::getValue)
                .thenComparing(entry -> entry.getKey().toString()));
        ranks.clear();
        int rank = 1;
        for (Map.Entry<UUID, Integer> entry : ordered) ranks.put(entry.getKey(), rank++);
    }

    private static DemonKingRankData load(CompoundTag tag, HolderLookup.Provider registries) {
        DemonKingRankData data = new DemonKingRankData();
        ListTag values = tag.getList("Ranks", Tag.TAG_COMPOUND);
        for (int i = 0; i < values.size(); i++) {
            CompoundTag entry = values.getCompound(i);
            // Entries without a UUID or with a non-positive rank are dropped before normalize
            // renumbers what remains.
            if (entry.hasUUID("Player") && entry.getInt("Rank") > 0) data.ranks.put(entry.getUUID("Player"), entry.getInt("Rank"));
        }
        data.normalize();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag values = new ListTag();
        // Entries are written in rank order. Loading does not depend on this order, because it
        // normalizes again.
        ranks.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(pair -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", pair.getKey());
            entry.putInt("Rank", pair.getValue());
            values.add(entry);
        });
        tag.put("Ranks", values);
        return tag;
    }
}
