/*
 * Keeps a world-wide record of legacies in the overworld's saved-data storage, each with a current
 * owner, an ordered list of generations and a one-time founding bonus. A separate ever-owned set
 * blocks a player who once held any legacy from claiming or receiving one again, unless
 * resetAffiliation clears them. Every mutator calls setDirty so the storage writes the change, and
 * lookups go through legacyForOwner, which matches only current owners. Loading upgrades older
 * saves: it fills in missing fields, migrates a single-legacy layout, and rebuilds the ever-owned
 * set from all stored owners.
 */
package com.jz.jeremistensura.skill;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class OneForAllSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_one_for_all";
    /**
     * Written on every save. Loads from a lower version are marked dirty so they are rewritten in
     * the current layout.
     */
    private static final int DATA_VERSION = 3;
    /**
     * computeIfAbsent uses the no-argument constructor when no file exists and load when one does.
     */
    private static final SavedData.Factory<OneForAllSavedData> FACTORY = new SavedData.Factory<>(
            OneForAllSavedData::new, OneForAllSavedData::load);

    public record Generation(UUID ownerId, String ownerName, String skillId) {
        /**
         * Normalises input so later code can call isBlank on name and skill without null checks. A
         * null or blank name becomes "Unknown", and a null skill becomes "".
         */
        public Generation {
            ownerName = ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName;
            skillId = skillId == null ? "" : skillId;
        }

        public Generation withSkill(String value) {
            return new Generation(ownerId, ownerName, value);
        }
    }

    public record ResetAffiliationResult(boolean changed, Set<UUID> affectedCurrentOwners) {
        public ResetAffiliationResult {
            // Copies into an unmodifiable set, so callers cannot change the result and later edits
            // to the source set do not reach it.
            affectedCurrentOwners = Set.copyOf(affectedCurrentOwners);
        }
    }

    /**
     * The generations list runs in order, founding holder first. currentOwner is the only identity
     * field that transfer and rollback change.
     */
    private static final class Legacy {
        final UUID legacyId;
        UUID currentOwner;
        final List<Generation> generations = new ArrayList<>();
        boolean foundingBonusResolved;
        String foundingBonusSkill = "";

        Legacy(UUID legacyId, UUID currentOwner) {
            this.legacyId = legacyId;
            this.currentOwner = currentOwner;
        }
    }

    /**
     * Keyed by legacyId. Insertion order is kept, so save writes legacies in the order they were
     * claimed or loaded.
     */
    private final Map<UUID, Legacy> legacies = new LinkedHashMap<>();
    private final Set<UUID> everOwned = new LinkedHashSet<>();

    public static OneForAllSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public int activeCount() {
        return legacies.size();
    }

    public boolean hasEverOwned(UUID id) {
        return id != null && everOwned.contains(id);
    }

    public boolean isCurrentOwner(UUID id) {
        return legacyForOwner(id) != null;
    }

    public boolean isFoundingOwner(UUID id) {
        Legacy legacy = legacyForOwner(id);
        // True only while the legacy has exactly one generation and that generation belongs to
        // this id. After any transfer the new holder is not founding, while resetLegacy makes the
        // holder founding again.
        return legacy != null && legacy.generations.size() == 1 && id.equals(legacy.generations.getFirst().ownerId());
    }

    public boolean isFoundingBonusResolved(UUID id) {
        Legacy legacy = legacyForOwner(id);
        return legacy != null && legacy.foundingBonusResolved;
    }

    public String foundingBonusSkill(UUID id) {
        Legacy legacy = legacyForOwner(id);
        return legacy == null ? "" : legacy.foundingBonusSkill;
    }

    public boolean resolveFoundingBonus(UUID id, String source) {
        Legacy legacy = legacyForOwner(id);
        // One-shot: once resolved, further calls return false. A null source is stored as "".
        if (legacy == null || !isFoundingOwner(id) || legacy.foundingBonusResolved) return false;
        legacy.foundingBonusResolved = true;
        legacy.foundingBonusSkill = source == null ? "" : source;
        setDirty();
        return true;
    }

    public boolean migrateFoundingBonus(UUID id, String source) {
        Legacy legacy = legacyForOwner(id);
        // Only fills in a skill for a bonus already marked resolved but stored blank, such as one
        // loaded from a save older than version 3, and only with a non-blank value.
        if (legacy == null || !isFoundingOwner(id) || !legacy.foundingBonusResolved
                || !legacy.foundingBonusSkill.isBlank() || source == null || source.isBlank())
            return false;
        legacy.foundingBonusSkill = source;
        setDirty();
        return true;
    }

    public int generationNumber(UUID id) {
        Legacy legacy = legacyForOwner(id);
        if (legacy == null) return 0;
        // One-based: the founding holder is 1, and a holder added by a second transfer is 3. A
        // non-owner gets 0.
        for (int i = 0; i < legacy.generations.size(); i++)
            if (id.equals(legacy.generations.get(i).ownerId())) return i + 1;
        return 0;
    }

    public boolean claim(UUID id, String name, int maximum) {
        // Math.max(1, maximum) keeps at least one legacy possible. With maximum 0 and no legacies,
        // 0 >= 1 is false and the claim succeeds, but a second claim fails since 1 >= 1.
        if (id == null || everOwned.contains(id) || legacyForOwner(id) != null
                || legacies.size() >= Math.max(1, maximum)) return false;
        UUID legacyId = UUID.randomUUID();
        Legacy legacy = new Legacy(legacyId, id);
        legacy.generations.add(new Generation(id, name, ""));
        legacies.put(legacyId, legacy);
        everOwned.add(id);
        setDirty();
        return true;
    }

    public boolean transfer(UUID from, UUID to, String toName) {
        Legacy legacy = legacyForOwner(from);
        // The recipient must never have owned a legacy. The giver stays in everOwned and in the
        // generations list, so they cannot claim again.
        if (legacy == null || to == null || everOwned.contains(to) || legacyForOwner(to) != null) return false;
        legacy.currentOwner = to;
        everOwned.add(to);
        legacy.generations.add(new Generation(to, toName, ""));
        setDirty();
        return true;
    }

    public void rollbackTransfer(UUID from, UUID to) {
        // Looks up by the new owner and acts only if they are still the last generation. Removing
        // them from everOwned lets them take a legacy again later.
        Legacy legacy = legacyForOwner(to);
        if (legacy == null || from == null || legacy.generations.isEmpty()) return;
        Generation last = legacy.generations.get(legacy.generations.size() - 1);
        if (!to.equals(last.ownerId())) return;
        legacy.generations.remove(legacy.generations.size() - 1);
        everOwned.remove(to);
        legacy.currentOwner = from;
        setDirty();
    }

    public List<Generation> generations(UUID owner) {
        Legacy legacy = legacyForOwner(owner);
        // Returns a snapshot, so callers cannot edit the live list. Like the other owner queries,
        // it sees only the legacy this id currently holds.
        return legacy == null ? List.of() : List.copyOf(legacy.generations);
    }

    public String contributionFor(UUID owner) {
        Legacy legacy = legacyForOwner(owner);
        if (legacy == null) return "";
        for (Generation generation : legacy.generations)
            if (owner.equals(generation.ownerId())) return generation.skillId();
        return "";
    }

    public boolean setContribution(UUID owner, String skillId) {
        Legacy legacy = legacyForOwner(owner);
        if (legacy == null || skillId == null || skillId.isBlank()) return false;
        for (int i = 0; i < legacy.generations.size(); i++) {
            Generation generation = legacy.generations.get(i);
            if (!owner.equals(generation.ownerId())) continue;
            // Write-once: a generation that already has a skill keeps it, and the call returns
            // false.
            if (!generation.skillId().isBlank()) return false;
            legacy.generations.set(i, generation.withSkill(skillId));
            setDirty();
            return true;
        }
        return false;
    }

    public boolean containsStoredSkill(UUID owner, String skillId) {
        // Blank or null ids never match, even though generations store "" for no contribution.
        return skillId != null && !skillId.isBlank() && generations(owner).stream()
                .anyMatch(generation -> skillId.equals(generation.skillId()));
    }

    /**
     * Blank contributions are skipped, so the result can be shorter than the generation count.
     */
    public List<String> storedSkillIds(UUID owner) {
        List<String> out = new ArrayList<>();
        for (Generation generation : generations(owner))
            if (!generation.skillId().isBlank()) out.add(generation.skillId());
        return out;
    }

    public boolean destroyLegacy(UUID owner) {
        Legacy legacy = legacyForOwner(owner);
        if (legacy == null) return false;
        // The owner stays in everOwned, so after destruction they still cannot claim a new legacy.
        legacies.remove(legacy.legacyId);
        setDirty();
        return true;
    }

    public boolean resetLegacy(UUID owner, String name) {
        Legacy legacy = legacyForOwner(owner);
        if (legacy == null) return false;
        // Drops all history and stored contributions and leaves only the caller as a fresh
        // founding generation. The founding-bonus fields are left as they were.
        legacy.generations.clear();
        legacy.generations.add(new Generation(owner, name, ""));
        setDirty();
        return true;
    }

    /**
     * Clears one player from every legacy. Legacies they currently hold are deleted outright, and
     * earlier generations they held are anonymised. Removing them from everOwned lets them claim
     * or receive a legacy again.
     */
    public ResetAffiliationResult resetAffiliation(UUID owner) {
        if (owner == null) return new ResetAffiliationResult(false, Set.of());
        boolean changed = false;
        Set<UUID> affectedOwners = new LinkedHashSet<>();
        Iterator<Map.Entry<UUID, Legacy>> iterator = legacies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Legacy> entry = iterator.next();
            Legacy legacy = entry.getValue();
            if (owner.equals(legacy.currentOwner)) {
                // Removing through the iterator keeps the loop over the live map valid; calling
                // legacies.remove here would fail the iteration.
                iterator.remove();
                changed = true;
                continue;
            }
            // Past generations held by this owner are replaced with an anonymous placeholder.
            for (int i = 0; i < legacy.generations.size(); i++) {
                Generation generation = legacy.generations.get(i);
                if (!owner.equals(generation.ownerId())) continue;
                // A name-based UUID from legacyId and slot index gives each replaced slot its own
                // stable id, and the same slot always yields the same id.
                UUID forgottenId = UUID.nameUUIDFromBytes(
                        ("jeremis_tensura:forgotten:" + legacy.legacyId + ":" + i)
                                .getBytes(StandardCharsets.UTF_8));
                legacy.generations.set(i, new Generation(forgottenId, "Forgotten holder", ""));
                // Records the current holder of each legacy whose history changed, so the caller
                // knows which active owners were affected.
                affectedOwners.add(legacy.currentOwner);
                changed = true;
            }
        }
        // The |= keeps changed true if earlier steps set it, even when the owner was not in
        // everOwned.
        changed |= everOwned.remove(owner);
        if (changed) setDirty();
        return new ResetAffiliationResult(changed, affectedOwners);
    }

    public boolean resetStatus(UUID owner) {
        return resetAffiliation(owner).changed();
    }

    private Legacy legacyForOwner(UUID owner) {
        if (owner == null) return null;
        for (Legacy legacy : legacies.values())
            if (owner.equals(legacy.currentOwner)) return legacy;
        return null;
    }

    private static OneForAllSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        OneForAllSavedData data = new OneForAllSavedData();
        // A missing key reads as 0, so saves without a version take every older-version path
        // below.
        int version = root.getInt("DataVersion");
        ListTag stored = root.getList("Legacies", Tag.TAG_COMPOUND);
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag tag = stored.getCompound(i);
            // Entries without a current owner are dropped. A missing legacy id is replaced with a
            // random one.
            if (!tag.hasUUID("CurrentOwner")) continue;
            UUID owner = tag.getUUID("CurrentOwner");
            UUID legacyId = tag.hasUUID("LegacyId") ? tag.getUUID("LegacyId") : UUID.randomUUID();
            Legacy legacy = new Legacy(legacyId, owner);
            // Saves older than version 3 have no stored flag and count as already resolved.
            legacy.foundingBonusResolved = version < 3 || tag.getBoolean("FoundingBonusResolved");
            legacy.foundingBonusSkill = tag.getString("FoundingBonusSkill");
            readGenerations(tag.getList("Generations", Tag.TAG_COMPOUND), legacy.generations);
            // An empty generation list gets a placeholder for the current owner, so
            // generations.getFirst in isFoundingOwner always has an element.
            if (legacy.generations.isEmpty()) legacy.generations.add(new Generation(owner, "Unknown", ""));
            data.legacies.put(legacyId, legacy);
        }
        // Migrate the older single-legacy layout.
        if (data.legacies.isEmpty() && root.hasUUID("CurrentOwner")) {
            UUID owner = root.getUUID("CurrentOwner");
            UUID legacyId = UUID.nameUUIDFromBytes(("jeremis_tensura:legacy:" + owner).getBytes(StandardCharsets.UTF_8));
            Legacy legacy = new Legacy(legacyId, owner);
            legacy.foundingBonusResolved = true;
            readGenerations(root.getList("Generations", Tag.TAG_COMPOUND), legacy.generations);
            if (legacy.generations.isEmpty()) legacy.generations.add(new Generation(owner, "Unknown", ""));
            data.legacies.put(legacyId, legacy);
        }
        ListTag owners = root.getList("EverOwned", Tag.TAG_COMPOUND);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag tag = owners.getCompound(i);
            if (tag.hasUUID("Owner")) data.everOwned.add(tag.getUUID("Owner"));
        }
        // Every current and past owner is added back even if the stored EverOwned list lacks them,
        // so the set never misses anyone listed in a legacy.
        for (Legacy legacy : data.legacies.values()) {
            data.everOwned.add(legacy.currentOwner);
            for (Generation generation : legacy.generations)
                data.everOwned.add(generation.ownerId());
        }
        if (version < DATA_VERSION) data.setDirty();
        return data;
    }

    private static void readGenerations(ListTag stored, List<Generation> out) {
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag tag = stored.getCompound(i);
            // Entries without an owner are skipped. A missing name reads as "" and the Generation
            // constructor turns it into "Unknown".
            if (tag.hasUUID("Owner")) out.add(new Generation(
                    tag.getUUID("Owner"), tag.getString("Name"), tag.getString("Skill")));
        }
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        // Always writes the newest layout: a Legacies list plus an EverOwned list. The old
        // single-legacy root keys are not written back.
        root.putInt("DataVersion", DATA_VERSION);
        ListTag stored = new ListTag();
        for (Legacy legacy : legacies.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("LegacyId", legacy.legacyId);
            tag.putUUID("CurrentOwner", legacy.currentOwner);
            tag.putBoolean("FoundingBonusResolved", legacy.foundingBonusResolved);
            tag.putString("FoundingBonusSkill", legacy.foundingBonusSkill);
            ListTag generations = new ListTag();
            for (Generation generation : legacy.generations) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Owner", generation.ownerId());
                entry.putString("Name", generation.ownerName());
                entry.putString("Skill", generation.skillId());
                generations.add(entry);
            }
            tag.put("Generations", generations);
            stored.add(tag);
        }
        root.put("Legacies", stored);
        ListTag owners = new ListTag();
        for (UUID owner : everOwned) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Owner", owner);
            owners.add(tag);
        }
        root.put("EverOwned", owners);
        return root;
    }
}
