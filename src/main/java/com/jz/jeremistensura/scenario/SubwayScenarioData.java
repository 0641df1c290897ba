/*
 * Keeps all persistent subway scenario state in one SavedData stored in the overworld's data
 * storage, obtained through get(). Each mutator calls setDirty so the storage knows to write the
 * data. stations() and players() return the live maps, so callers that edit StationState or
 * PlayerState fields must call changed() afterwards. save() and load() map every field to NBT keys
 * and back, and load() drops station records outside 1–6 and player records without a UUID.
 * begin() and resetRun() drive the run lifecycle, while generation flags, entrances and claimed
 * titles outlive a reset.
 */
package com.jz.jeremistensura.scenario;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent state of the subway scenario, stored with the overworld. */
public final class SubwayScenarioData extends SavedData {
    /**
     * Storage key of the saved file, so changing it makes get() start from empty data instead of
     * the existing save.
     */
    private static final String FILE = "jeremis_tensura_subway_scenario";
    /**
     * SubwayScenarioData::new supplies fresh data when nothing is stored, and load reads an
     * existing tag.
     */
    private static final Factory<SubwayScenarioData> FACTORY = new Factory<>(SubwayScenarioData::new,
            SubwayScenarioData::load);

    private boolean subwayGenerated;
    private boolean lootInitialized;
    private UUID runId;
    /**
     * Holds "idle" when no run is active. begin() treats "idle" and "complete" as the states from
     * which a new run id is issued.
     */
    private String phase = "idle";
    private long phaseEnds;
    private final Set<Long> entranceOrigins = new LinkedHashSet<>();
    private final Map<Integer, StationState> stations = new LinkedHashMap<>();
    private final Map<UUID, PlayerState> players = new LinkedHashMap<>();
    private final Set<String> claimedKingTitles = new LinkedHashSet<>();
    private final Map<String, Long> markerRespawns = new LinkedHashMap<>();

    /**
     * computeIfAbsent returns the cached instance, or loads it from disk, or creates it through
     * FACTORY, so every caller on a server shares one object.
     */
    public static SubwayScenarioData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public boolean subwayGenerated() {
        return subwayGenerated;
    }
    public void setSubwayGenerated(boolean value) {
        subwayGenerated = value;
        setDirty();
    }
    public boolean lootInitialized() {
        return lootInitialized;
    }
    public void setLootInitialized(boolean value) {
        lootInitialized = value;
        setDirty();
    }
    public UUID runId() {
        return runId;
    }
    public String phase() {
        return phase;
    }
    public long phaseEnds() {
        return phaseEnds;
    }
    /**
     * Set.copyOf returns an immutable snapshot, so changes must go through addEntrance.
     */
    public Set<Long> entranceOrigins() {
        return Set.copyOf(entranceOrigins);
    }
    /**
     * Returns the live map, so edits reach the saved data but are written only after changed() or
     * another mutator marks it dirty.
     */
    public Map<Integer, StationState> stations() {
        return stations;
    }
    public Map<UUID, PlayerState> players() {
        return players;
    }
    public Set<String> claimedKingTitles() {
        return Set.copyOf(claimedKingTitles);
    }
    /**
     * Set.add returns false for a duplicate origin, so the data is marked dirty only when a new
     * origin is stored.
     */
    public void addEntrance(long origin) {
        if (entranceOrigins.add(origin)) setDirty();
    }
    /**
     * A fresh runId is issued only when there is none or the current phase is idle or complete.
     * For example, from "idle", begin("a", 100) creates an id, and a later begin("b", 200) keeps
     * it. A null phase becomes "idle", and a negative end becomes 0.
     */
    public void begin(String nextPhase, long ends) {
        if (runId == null || "idle".equals(phase) || "complete".equals(phase)) runId = UUID.randomUUID();
        phase = nextPhase == null ? "idle" : nextPhase;
        phaseEnds = Math.max(0L, ends);
        setDirty();
    }
    /**
     * Clears only per-run state. subwayGenerated, lootInitialized, entranceOrigins and
     * claimedKingTitles are kept.
     */
    public void resetRun() {
        runId = null;
        phase = "idle";
        phaseEnds = 0L;
        stations.clear();
        players.clear();
        markerRespawns.clear();
        setDirty();
    }

    /**
     * Creates a missing station with ownerStation equal to its own number and targetStation 0, and
     * marks the data dirty even when the station already exists. load() keeps only numbers 1–6, so
     * other numbers do not survive a reload.
     */
    public StationState station(int number) {
        StationState state = stations.computeIfAbsent(number, key -> {
            StationState created = new StationState();
            created.number = key;
            created.ownerStation = key;
            return created;
        });
        setDirty();
        return state;
    }

    /**
     * The station argument is applied only when the record is created or when the stored value
     * lies outside 1–6. For example, a record loaded without a "Station" key has 0 and takes the
     * given station. The data is always marked dirty.
     */
    public PlayerState player(UUID id, int station) {
        PlayerState state = players.computeIfAbsent(id, key -> {
            PlayerState created = new PlayerState();
            created.player = key;
            created.station = station;
            return created;
        });
        if (state.station < 1 || state.station > 6) state.station = station;
        setDirty();
        return state;
    }

    /**
     * Call this after changing fields of a StationState or PlayerState obtained from this object.
     */
    public void changed() {
        setDirty();
    }
    /**
     * Returns false for a null or blank title or for one already claimed (exact, case-sensitive
     * match). Claims are not cleared by resetRun.
     */
    public boolean claimKingTitle(String title) {
        if (title == null || title.isBlank() || !claimedKingTitles.add(title)) return false;
        setDirty();
        return true;
    }
    /**
     * An unknown marker yields 0.
     */
    public long markerRespawn(String marker) {
        return markerRespawns.getOrDefault(marker, 0L);
    }
    /**
     * Negative ticks are stored as 0.
     */
    public void markerRespawn(String marker, long tick) {
        markerRespawns.put(marker, Math.max(0L, tick));
        setDirty();
    }

    /**
     * Missing keys fall back to NBT defaults (false, 0 or empty), and "Phase" falls back to
     * "idle". In the list and type checks, 8 is the string tag type and 10 is the compound tag
     * type.
     */
    private static SubwayScenarioData load(CompoundTag tag, HolderLookup.Provider registries) {
        SubwayScenarioData data = new SubwayScenarioData();
        data.subwayGenerated = tag.getBoolean("SubwayGenerated");
        data.lootInitialized = tag.getBoolean("LootInitialized");
        data.runId = tag.hasUUID("Run") ? tag.getUUID("Run") : null;
        data.phase = tag.contains("Phase", 8) ? tag.getString("Phase") : "idle";
        data.phaseEnds = tag.getLong("PhaseEnds");
        for (long value : tag.getLongArray("EntranceOrigins")) data.entranceOrigins.add(value);
        ListTag stations = tag.getList("Stations", 10);
        for (int i = 0; i < stations.size(); i++) {
            StationState state = StationState.load(stations.getCompound(i));
            // Station numbers outside 1–6 are discarded, and a later duplicate number replaces an
            // earlier one.
            if (state.number >= 1 && state.number <= 6) data.stations.put(state.number, state);
        }
        ListTag players = tag.getList("Players", 10);
        for (int i = 0; i < players.size(); i++) {
            PlayerState state = PlayerState.load(players.getCompound(i));
            // Records without a "Player" UUID come back null and are skipped.
            if (state != null) data.players.put(state.player, state);
        }
        ListTag titles = tag.getList("ClaimedKingTitles", 8);
        for (int i = 0; i < titles.size(); i++) data.claimedKingTitles.add(titles.getString(i));
        CompoundTag markers = tag.getCompound("MarkerRespawns");
        for (String key : markers.getAllKeys()) data.markerRespawns.put(key, markers.getLong(key));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("SubwayGenerated", subwayGenerated);
        tag.putBoolean("LootInitialized", lootInitialized);
        if (runId != null) tag.putUUID("Run", runId);
        tag.putString("Phase", phase);
        tag.putLong("PhaseEnds", phaseEnds);
        tag.putLongArray("EntranceOrigins", entranceOrigins.stream().mapToLong(Long::longValue).toArray());
        ListTag stationList = new ListTag();
        stations.values().forEach(value -> stationList.add(value.save()));
        tag.put("Stations", stationList);
        ListTag playerList = new ListTag();
        players.values().forEach(value -> playerList.add(value.save()));
        tag.put("Players", playerList);
        ListTag titleList = new ListTag();
        claimedKingTitles.forEach(value -> titleList.add(StringTag.valueOf(value)));
        tag.put("ClaimedKingTitles", titleList);
        CompoundTag markers = new CompoundTag();
        markerRespawns.forEach(markers::putLong);
        tag.put("MarkerRespawns", markers);
        return tag;
    }

    /**
     * Mutable per-station record with public fields. Callers change them directly and must then
     * call changed() on the owning data.
     */
    public static final class StationState {
        public int number;
        public int ownerStation;
        public int targetStation;
        public UUID representative;
        public boolean representativeNpc;
        public UUID flagHolder;
        public boolean flagHolderNpc;
        public long flagHoldStarted;
        public boolean npcRosterInitialized;

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Number", number);
            tag.putInt("Owner", ownerStation);
            tag.putInt("Target", targetStation);
            // Null UUIDs are left out of the tag, and load() turns their absence back into null.
            if (representative != null) tag.putUUID("Representative", representative);
            tag.putBoolean("RepresentativeNpc", representativeNpc);
            if (flagHolder != null) tag.putUUID("FlagHolder", flagHolder);
            tag.putBoolean("FlagHolderNpc", flagHolderNpc);
            tag.putLong("FlagHoldStarted", flagHoldStarted);
            tag.putBoolean("NpcRosterInitialized", npcRosterInitialized);
            return tag;
        }

        private static StationState load(CompoundTag tag) {
            StationState state = new StationState();
            state.number = tag.getInt("Number");
            state.ownerStation = tag.getInt("Owner");
            state.targetStation = tag.getInt("Target");
            state.representative = tag.hasUUID("Representative") ? tag.getUUID("Representative") : null;
            state.representativeNpc = tag.getBoolean("RepresentativeNpc");
            state.flagHolder = tag.hasUUID("FlagHolder") ? tag.getUUID("FlagHolder") : null;
            state.flagHolderNpc = tag.getBoolean("FlagHolderNpc");
            state.flagHoldStarted = tag.getLong("FlagHoldStarted");
            state.npcRosterInitialized = tag.getBoolean("NpcRosterInitialized");
            return state;
        }
    }

    /**
     * Mutable per-player record. kingTitle starts as an empty string, not null.
     */
    public static final class PlayerState {
        public UUID player;
        public int station;
        public int kills;
        public int captures;
        public long lastCaptureTick;
        public boolean kingsRoadComplete;
        public String kingTitle = "";

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player", player);
            tag.putInt("Station", station);
            tag.putInt("Kills", kills);
            tag.putInt("Captures", captures);
            tag.putLong("LastCapture", lastCaptureTick);
            tag.putBoolean("KingsRoadComplete", kingsRoadComplete);
            // A null kingTitle is written as "", so a reload always yields a non-null title.
            tag.putString("KingTitle", kingTitle == null ? "" : kingTitle);
            return tag;
        }

        /**
         * Returns null when the tag has no "Player" UUID, and the caller in the outer load() skips
         * it.
         */
        private static PlayerState load(CompoundTag tag) {
            if (!tag.hasUUID("Player")) return null;
            PlayerState state = new PlayerState();
            state.player = tag.getUUID("Player");
            state.station = tag.getInt("Station");
            state.kills = tag.getInt("Kills");
            state.captures = tag.getInt("Captures");
            state.lastCaptureTick = tag.getLong("LastCapture");
            state.kingsRoadComplete = tag.getBoolean("KingsRoadComplete");
            state.kingTitle = tag.getString("KingTitle");
            return state;
        }
    }
}
