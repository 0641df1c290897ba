/*
 * Holds the server's Nebulas, their scenarios and their wars in overworld saved data, each in an
 * insertion-ordered map keyed by id. Each mutator marks the data dirty, so save writes all three
 * maps plus a rolling list of snapshots. Removing a Nebula cascades to its scenarios, to the wars
 * it is part of, and to other Nebulas' diplomacy and alliance requests. addScenario trims scenario
 * history per Nebula, and snapshot keeps the most recent copies of the stored state.
 */
package com.jz.jeremistensura.nebula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Every Nebula, Nebula scenario (with resolved history) and war, plus safety snapshots. */
public final class NebulaSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_nebulas";
    private static final int SNAPSHOTS = 3;
    private static final int HISTORY = 20;
    private static final Factory<NebulaSavedData> FACTORY = new Factory<>(NebulaSavedData::new, NebulaSavedData::load);
    private final Map<UUID, Nebula> nebulas = new LinkedHashMap<>();
    private final Map<UUID, NebulaScenario> scenarios = new LinkedHashMap<>();
    private final Map<UUID, NebulaWar> wars = new LinkedHashMap<>();
    /**
     * Saved copies of earlier state, oldest first and capped at SNAPSHOTS, kept as tags rather
     * than rebuilt into objects.
     */
    private ListTag snapshots = new ListTag();

    static NebulaSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public Collection<Nebula> nebulas() {
        return nebulas.values();
    }

    public Nebula byId(UUID id) {
        return id == null ? null : nebulas.get(id);
    }

    public Nebula byName(String raw) {
        if (raw == null) return null;
        for (Nebula nebula : nebulas.values()) {
            // Matches the name or short tag ignoring case, or the exact id string; the first
            // Nebula in insertion order wins.
            if (nebula.name().equalsIgnoreCase(raw) || nebula.shortTag().equalsIgnoreCase(raw)
                    || nebula.id().toString().equals(raw)) return nebula;
        }
        return null;
    }

    public Nebula of(UUID player) {
        // Linear scan that returns the first Nebula whose members map contains the player.
        for (Nebula nebula : nebulas.values()) if (nebula.members.containsKey(player)) return nebula;
        return null;
    }

    public void add(Nebula nebula) {
        nebulas.put(nebula.id(), nebula);
        setDirty();
    }

    public void remove(UUID id) {
        nebulas.remove(id);
        // Scenarios and wars that refer to the removed id are dropped with it.
        scenarios.values().removeIf(scenario -> scenario.nebulaId().equals(id));
        wars.values().removeIf(war -> war.attacker().equals(id) || war.defender().equals(id));
        for (Nebula other : nebulas.values()) {
            // Other Nebulas lose any diplomacy entry or pending alliance request for the removed
            // id.
            other.diplomacy.remove(id);
            other.incomingAllianceRequests.remove(id);
        }
        setDirty();
    }

    public Collection<NebulaScenario> scenarios() {
        return scenarios.values();
    }

    public NebulaScenario scenario(UUID id) {
        return id == null ? null : scenarios.get(id);
    }

    public Optional<NebulaScenario> activeScenario(UUID nebulaId) {
        // Only RECRUITING and ACTIVE count as active, and the first such scenario in insertion
        // order is returned.
        return scenarios.values().stream().filter(scenario -> scenario.nebulaId().equals(nebulaId)
                && (scenario.state() == NebulaScenario.State.RECRUITING
                || scenario.state() == NebulaScenario.State.ACTIVE)).findFirst();
    }

    /** Adds a scenario, keeping at most {@code HISTORY} resolved ones per Nebula. */
    public void addScenario(NebulaScenario scenario) {
        // Every state other than RECRUITING or ACTIVE counts as resolved, listed oldest first by
        // insertion order.
        List<NebulaScenario> resolved = scenarios.values().stream().filter(old -> old.nebulaId().equals(scenario.nebulaId())
                && old.state() != NebulaScenario.State.RECRUITING && old.state() != NebulaScenario.State.ACTIVE).toList();
        // With 23 resolved scenarios the loop runs for i = 0 to 2 and drops the three oldest; at
        // 20 or fewer the bound is zero or less and nothing is removed. The new scenario is added
        // after the trim, so it isn't counted.
        for (int i = 0; i < resolved.size() - HISTORY; i++) scenarios.remove(resolved.get(i).id());
        scenarios.put(scenario.id(), scenario);
        setDirty();
    }

    public Collection<NebulaWar> wars() {
        return wars.values();
    }

    public void addWar(NebulaWar war) {
        wars.put(war.id(), war);
        setDirty();
    }

    /** Keeps a copy of the current Nebulas and wars before a destructive operation. */
    public void snapshot(String reason) {
        // Reuses save for the copy, then drops its Snapshots entry so snapshots never nest inside
        // each other.
        CompoundTag copy = save(new CompoundTag(), null);
        copy.remove("Snapshots");
        copy.putString("Reason", reason);
        copy.putLong("Time", System.currentTimeMillis());
        snapshots.add(copy);
        while (snapshots.size() > SNAPSHOTS) snapshots.remove(0);
        setDirty();
    }

    public int snapshotCount() {
        return snapshots.size();
    }

    private static NebulaSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NebulaSavedData data = new NebulaSavedData();
        Nebula.compounds(tag, "Nebulas").forEach(entry -> {
            Nebula nebula = Nebula.load(entry);
            data.nebulas.put(nebula.id(), nebula);
        });
        Nebula.compounds(tag, "Scenarios").forEach(entry -> {
            NebulaScenario scenario = NebulaScenario.load(entry);
            data.scenarios.put(scenario.id(), scenario);
        });
        Nebula.compounds(tag, "Wars").forEach(entry -> {
            NebulaWar war = NebulaWar.load(entry);
            // Wars whose dimension couldn't be loaded are discarded.
            if (war.dimension() != null) data.wars.put(war.id(), war);
        });
        // getList returns an empty list when the key is absent or holds other tag types.
        data.snapshots = tag.getList("Snapshots", Tag.TAG_COMPOUND);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Nebulas", Nebula.list(nebulas.values(), Nebula::save));
        tag.put("Scenarios", Nebula.list(new ArrayList<>(scenarios.values()), NebulaScenario::save));
        tag.put("Wars", Nebula.list(wars.values(), NebulaWar::save));
        // Writes a copy, so the returned tag doesn't share the live list that snapshot keeps
        // appending to.
        tag.put("Snapshots", snapshots.copy());
        return tag;
    }
}
