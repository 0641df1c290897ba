/*
 * Keeps one world's star stream state in the overworld's saved data. It stores claimed
 * first-completion run ids, per-owner channel state, viewer-to-owner assignments, pending player
 * and NPC membership revocations, reserved NPC names and one ritual cooldown tick. Callers fetch
 * the shared instance through get and then read and change it through its methods. Methods that
 * change state call setDirty so the storage writes the data out; load and save map every field to
 * matching NBT keys.
 */
package com.jz.jeremistensura.starstream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class StarStreamWorldData extends SavedData {
    /**
     * FILE names the saved-data entry; FACTORY builds an empty instance for a fresh world, or
     * rebuilds one from stored NBT through load.
     */
    private static final String FILE = "jeremis_tensura_star_stream";
    private static final SavedData.Factory<StarStreamWorldData> FACTORY =
            new Factory<>(StarStreamWorldData::new, StarStreamWorldData::load);

    /**
     * Linked collections keep insertion order, so save writes entries back in the order they were
     * added.
     */
    private final Set<UUID> claimedFirstCompletions = new LinkedHashSet<>();
    private final Map<UUID, ChannelState> channels = new LinkedHashMap<>();
    private final Map<String, UUID> viewerAssignments = new LinkedHashMap<>();
    /**
     * Keyed by member with the revoking owner as value, so a member holds at most one pending
     * revocation and a later revoke replaces the earlier owner.
     */
    private final Map<UUID, UUID> revokedPlayerMemberships = new LinkedHashMap<>();
    private final Map<UUID, UUID> revokedNpcMemberships = new LinkedHashMap<>();
    private final Map<String, UUID> npcDokkaebiNames = new LinkedHashMap<>();
    private long dokkaebiRitualCooldownUntil;

    public static StarStreamWorldData get(MinecraftServer server) {
        // computeIfAbsent hands back the instance already held by the overworld storage, so calls
        // from any dimension share the same object.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public boolean claimFirstCompletion(UUID run) {
        // Returns true only for the first claim of a run; a repeat or a null id returns false and
        // leaves the data clean.
        if (run == null || !claimedFirstCompletions.add(run)) return false;
        setDirty();
        return true;
    }

    /**
     * Succeeds when the name is free or already held by the same entity; the holder reserving
     * again marks nothing dirty, and names match exactly, case included.
     */
    public boolean reserveDokkaebiName(String name, UUID entity) {
        if (name == null || name.isBlank() || entity == null) return false;
        UUID current = npcDokkaebiNames.get(name);
        if (current != null && !current.equals(entity)) return false;
        if (current == null) {
            npcDokkaebiNames.put(name, entity);
            setDirty();
        }
        return true;
    }

    public void releaseDokkaebiName(String name, UUID entity) {
        if (name == null || entity == null) return;
        // Only the current holder can release a name; any other entity leaves the reservation in
        // place.
        if (entity.equals(npcDokkaebiNames.get(name))) {
            npcDokkaebiNames.remove(name);
            setDirty();
        }
    }

    public long dokkaebiRitualCooldownUntil() {
        return Math.max(0L, dokkaebiRitualCooldownUntil);
    }

    public void setDokkaebiRitualCooldownUntil(long tick) {
        dokkaebiRitualCooldownUntil = Math.max(0L, tick);
        setDirty();
    }

    public void revokePlayerMembership(UUID owner, UUID member) {
        if (owner == null || member == null) return;
        revokedPlayerMemberships.put(member, owner);
        setDirty();
    }

    /**
     * A revocation is consumed once and only by its recorded owner: after revoke(A, M), consume(B,
     * M) is false and keeps the entry, consume(A, M) is true and removes it, and a second
     * consume(A, M) is false.
     */
    public boolean consumePlayerRevocation(UUID owner, UUID member) {
        if (owner == null || member == null || !owner.equals(revokedPlayerMemberships.get(member))) return false;
        revokedPlayerMemberships.remove(member);
        setDirty();
        return true;
    }

    public void clearPlayerRevocation(UUID member) {
        // Drops the member's revocation whatever owner recorded it, and marks dirty only when
        // something was removed.
        if (member != null && revokedPlayerMemberships.remove(member) != null) setDirty();
    }

    public void revokeNpcMembership(UUID owner, UUID member) {
        if (owner == null || member == null) return;
        revokedNpcMemberships.put(member, owner);
        setDirty();
    }

    public boolean consumeNpcRevocation(UUID owner, UUID member) {
        if (owner == null || member == null || !owner.equals(revokedNpcMemberships.get(member))) return false;
        revokedNpcMemberships.remove(member);
        setDirty();
        return true;
    }

    public void clearNpcRevocation(UUID member) {
        if (member != null && revokedNpcMemberships.remove(member) != null) setDirty();
    }

    /**
     * Reading has side effects: an unknown owner gets a new channel entry and decay moves the
     * stored tick forward, yet setDirty is not called, so these changes are written only with a
     * later dirty save.
     */
    public double activity(UUID owner, long now) {
        if (owner == null) return 0.0D;
        ChannelState state = channels.computeIfAbsent(owner, ignored -> new ChannelState());
        decay(state, now);
        return state.activity;
    }

    public void addActivity(UUID owner, double amount, long now) {
        if (owner == null || !Double.isFinite(amount)) return;
        ChannelState state = channels.computeIfAbsent(owner, ignored -> new ChannelState());
        decay(state, now);
        // The result stays within 0 to 100, so 95 plus 10 gives 100 and 3 minus 5 gives 0.
        state.activity = Math.max(0.0D, Math.min(100.0D, state.activity + amount));
        setDirty();
    }

    public UUID assignment(String viewer) {
        return viewer == null ? null : viewerAssignments.get(viewer);
    }

    public void assign(String viewer, UUID owner) {
        if (viewer == null || viewer.isBlank()) return;
        // A null owner removes the assignment; setDirty runs only if the mapping changed, so
        // assigning the same owner again or removing an absent viewer leaves the data clean.
        UUID previous = owner == null ? viewerAssignments.remove(viewer) : viewerAssignments.put(viewer, owner);
        if (previous == null && owner != null || previous != null && !previous.equals(owner)) setDirty();
    }

    public Map<String, UUID> assignments() {
        // Returns an unmodifiable snapshot that does not keep insertion order.
        return Map.copyOf(viewerAssignments);
    }

    public List<String> viewers(UUID owner) {
        if (owner == null) return List.of();
        return viewerAssignments.entrySet().stream()
                .filter(entry -> owner.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    public void recordViewerPresence(UUID owner, String viewer) {
        if (owner == null || viewer == null || viewer.isBlank()) return;
        ChannelState state = channels.computeIfAbsent(owner, ignored -> new ChannelState());
        // Each presence adds one to the viewer's count, capped at 10000.
        state.frequent.put(viewer, Math.min(10000, state.frequent.getOrDefault(viewer, 0) + 1));
        setDirty();
    }

    public int frequency(UUID owner, String viewer) {
        ChannelState state = channels.get(owner);
        // Unknown owners and null viewers both report a count of zero.
        return state == null || viewer == null ? 0 : Math.max(0, state.frequent.getOrDefault(viewer, 0));
    }

    public List<String> frequentViewers(UUID owner, int limit) {
        ChannelState state = channels.get(owner);
        if (state == null) return List.of();
        // Highest count first, with ties broken by name; for counts b=3, a=3, c=5 and limit 2 the
        // result is c then a, and a negative limit gives an empty list.
        return state.frequent.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry::getKey))
                .limit(Math.max(0, limit))
                .map(Map.Entry::getKey)
                .toList();
    }

    public long lastDonationTick(UUID owner) {
        ChannelState state = channels.get(owner);
        // Zero stands for both an unknown owner and a tick never set.
        return state == null ? 0L : state.lastDonationTick;
    }

    public void setLastDonationTick(UUID owner, long tick) {
        if (owner == null) return;
        channels.computeIfAbsent(owner, ignored -> new ChannelState()).lastDonationTick = Math.max(0L, tick);
        setDirty();
    }

    public long lastMessageTick(UUID owner) {
        ChannelState state = channels.get(owner);
        return state == null ? 0L : state.lastMessageTick;
    }

    public void setLastMessageTick(UUID owner, long tick) {
        if (owner == null) return;
        channels.computeIfAbsent(owner, ignored -> new ChannelState()).lastMessageTick = Math.max(0L, tick);
        setDirty();
    }

    public void addFeed(UUID owner, String line) {
        if (owner == null || line == null || line.isBlank()) return;
        ChannelState state = channels.computeIfAbsent(owner, ignored -> new ChannelState());
        // Line breaks become spaces so each feed entry stays one line; the text is then cut to 180
        // characters.
        String safe = line.replace('\n', ' ').replace('\r', ' ');
        state.feed.add(safe.length() > 180 ? safe.substring(0, 180) : safe);
        while (state.feed.size() > 12) state.feed.remove(0);
        setDirty();
    }

    public List<String> feed(UUID owner) {
        ChannelState state = channels.get(owner);
        return state == null ? List.of() : List.copyOf(state.feed);
    }

    // Activity drops by one point per 6000 elapsed ticks.
    private static void decay(ChannelState state, long now) {
        // A tick of zero or less marks activity as never stamped, so the first call only records
        // now and applies no decay.
        if (state.activityTick <= 0L) {
            state.activityTick = Math.max(0L, now);
            return;
        }
        long elapsed = Math.max(0L, now - state.activityTick);
        // If now is not later than the stamp, for example after a clock reset, nothing decays and
        // the stamp is not moved.
        if (elapsed <= 0L) return;
        // Activity 10 stamped at tick 12000 and read at tick 24000 loses 12000 / 6000 = 2 points
        // and becomes 8.
        state.activity = Math.max(0.0D, state.activity - elapsed / 6000.0D);
        state.activityTick = now;
    }

    private static StarStreamWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        StarStreamWorldData data = new StarStreamWorldData();
        data.dokkaebiRitualCooldownUntil = Math.max(0L, tag.getLong("DokkaebiRitualCooldownUntil"));
        // Claimed run ids are stored as one semicolon-joined string; blank pieces and text that is
        // not a UUID are skipped.
        for (String raw : tag.getString("ClaimedFirstCompletions").split(";")) {
            try {
                if (!raw.isBlank()) data.claimedFirstCompletions.add(UUID.fromString(raw));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // 10 is the NBT compound tag type, so only a list of compounds is read; channels without
        // an Owner UUID are dropped.
        ListTag storedChannels = tag.getList("Channels", 10);
        for (int i = 0; i < storedChannels.size(); i++) {
            CompoundTag stored = storedChannels.getCompound(i);
            if (!stored.hasUUID("Owner")) continue;
            ChannelState state = new ChannelState();
            // Stored activity is clamped back into 0 to 100, and stored frequency counts are
            // raised to at least zero.
            state.activity = Math.max(0.0D, Math.min(100.0D, stored.getDouble("Activity")));
            state.activityTick = stored.getLong("ActivityTick");
            state.lastDonationTick = stored.getLong("LastDonationTick");
            state.lastMessageTick = stored.getLong("LastMessageTick");
            CompoundTag frequent = stored.getCompound("Frequent");
            for (String key : frequent.getAllKeys()) state.frequent.put(key, Math.max(0, frequent.getInt(key)));
            // 8 is the NBT string tag type, matching the StringTag entries that save writes.
            ListTag feed = stored.getList("Feed", 8);
            for (int j = 0; j < feed.size(); j++) state.feed.add(feed.getString(j));
            data.channels.put(stored.getUUID("Owner"), state);
        }
        // Any assignment or name entry whose value is not a valid UUID is silently left out.
        CompoundTag assignments = tag.getCompound("Assignments");
        for (String viewer : assignments.getAllKeys()) {
            try {
                data.viewerAssignments.put(viewer, UUID.fromString(assignments.getString(viewer)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        readUuidMap(tag.getCompound("RevokedPlayers"), data.revokedPlayerMemberships);
        readUuidMap(tag.getCompound("RevokedNpcs"), data.revokedNpcMemberships);
        CompoundTag names = tag.getCompound("NpcDokkaebiNames");
        for (String name : names.getAllKeys()) {
            try {
                data.npcDokkaebiNames.put(name, UUID.fromString(names.getString(name)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The keys written here are the same ones load reads, so changing one side means changing
        // the other.
        tag.putLong("DokkaebiRitualCooldownUntil", Math.max(0L, dokkaebiRitualCooldownUntil));
        StringBuilder claimed = new StringBuilder();
        for (UUID run : claimedFirstCompletions) {
            // Semicolons are placed only between ids, which gives the format that load splits
            // apart again.
            if (!claimed.isEmpty()) claimed.append(';');
            claimed.append(run);
        }
        tag.putString("ClaimedFirstCompletions", claimed.toString());
        ListTag storedChannels = new ListTag();
        for (Map.Entry<UUID, ChannelState> entry : channels.entrySet()) {
            ChannelState state = entry.getValue();
            CompoundTag stored = new CompoundTag();
            stored.putUUID("Owner", entry.getKey());
            stored.putDouble("Activity", state.activity);
            stored.putLong("ActivityTick", state.activityTick);
            stored.putLong("LastDonationTick", state.lastDonationTick);
            stored.putLong("LastMessageTick", state.lastMessageTick);
            CompoundTag frequent = new CompoundTag();
            state.frequent.forEach(frequent::putInt);
            stored.put("Frequent", frequent);
            ListTag feed = new ListTag();
            for (String line : state.feed) feed.add(StringTag.valueOf(line));
            stored.put("Feed", feed);
            storedChannels.add(stored);
        }
        tag.put("Channels", storedChannels);
        CompoundTag assignments = new CompoundTag();
        // Owners here are never null, since assign removes the viewer instead of storing a null
        // owner.
        viewerAssignments.forEach((viewer, owner) -> assignments.putString(viewer, owner.toString()));
        tag.put("Assignments", assignments);
        tag.put("RevokedPlayers", writeUuidMap(revokedPlayerMemberships));
        tag.put("RevokedNpcs", writeUuidMap(revokedNpcMemberships));
        CompoundTag names = new CompoundTag();
        npcDokkaebiNames.forEach((name, id) -> names.putString(name, id.toString()));
        tag.put("NpcDokkaebiNames", names);
        return tag;
    }

    /**
     * Keys are members and values are owners, the same layout writeUuidMap produces; an entry with
     * a malformed UUID on either side is skipped.
     */
    private static void readUuidMap(CompoundTag stored, Map<UUID, UUID> output) {
        for (String rawMember : stored.getAllKeys()) {
            try {
                output.put(UUID.fromString(rawMember), UUID.fromString(stored.getString(rawMember)));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private static CompoundTag writeUuidMap(Map<UUID, UUID> values) {
        CompoundTag stored = new CompoundTag();
        values.forEach((member, owner) -> stored.putString(member.toString(), owner.toString()));
        return stored;
    }

    /**
     * Per-owner state, created the first time a method that uses computeIfAbsent touches that
     * owner, and mutated in place by those methods.
     */
    private static final class ChannelState {
        double activity;
        long activityTick;
        long lastDonationTick;
        long lastMessageTick;
        final Map<String, Integer> frequent = new LinkedHashMap<>();
        final List<String> feed = new ArrayList<>();
    }
}
