/*
 * Simulates non-player viewers for live channels: every 200 game ticks, `tick` seats each roster
 * viewer on the best-scoring channel that still has room, or on none, and then gives each live
 * channel a chance of a viewer donation and a viewer chat message. Seat assignments, activity,
 * viewer history, cooldown ticks and feed lines all live in the per-server `StarStreamWorldData`.
 * The public query and record methods read and update that same data. They let kills and scenario
 * results change sponsor favor only when the sponsor is currently seated on the incarnation's
 * channel.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.scenario.Scenario;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class NpcStarStreamManager {
    /**
     * One roster entry: the id used as the key in the world data's assignments and history, and
     * the name shown in feeds and chat.
     */
    public record Viewer(String id, String displayName) {
    }

    /**
     * Roster order decides the pick order in `tick` before rotation. `VIEWERS` must be initialised
     * before `BY_ID`, because `buildViewerMap` iterates it.
     */
    private static final List<Viewer> VIEWERS = buildViewerRoster();
    private static final Map<String, Viewer> BY_ID = buildViewerMap();
    /**
     * Holds the last processed game time per server. A second call in the same tick does nothing,
     * and the weak keys let a stopped server be collected.
     */
    private static final Map<MinecraftServer, Long> LAST_TICK = new WeakHashMap<>();

    private NpcStarStreamManager() {
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = server.overworld().getGameTime();
        // Only game times that are multiples of 200 pass, e.g. 4000 runs but 4100 returns.
        if (now == LAST_TICK.getOrDefault(server, Long.MIN_VALUE) || Math.floorMod(now, 200L) != 0L) {
            return;
        }
        LAST_TICK.put(server, now);

        List<StarStreamManager.ChannelSnapshot> live = StarStreamManager.leaderboard(server);
        StarStreamWorldData data = StarStreamWorldData.get(server);
        // With no live channels every viewer is unseated, so no channel keeps stale viewers.
        if (live.isEmpty()) {
            for (Viewer viewer : VIEWERS) {
                data.assign(viewer.id(), null);
            }
            return;
        }

        // Seats start at each channel's active player watchers, so NPC viewers only fill the room
        // left under `watcherLimit`.
        Map<UUID, Integer> seats = new LinkedHashMap<>();
        for (StarStreamManager.ChannelSnapshot channel : live) {
            seats.put(channel.owner().getUUID(), StarStreamManager.activePlayerWatchers(channel.owner()));
        }

        // Rotate which viewer picks first every 1200 ticks so seats are not always taken by the same viewers
        int rotation = Math.floorMod(now / 1200L, VIEWERS.size());
        for (int viewerIndex = 0; viewerIndex < VIEWERS.size(); viewerIndex++) {
            // Starting offset is the window number modulo the roster size: at game time 3600 the
            // window is 3, so with 10 viewers index 3 picks first and the order wraps around.
            Viewer viewer = VIEWERS.get((viewerIndex + rotation) % VIEWERS.size());
            UUID current = data.assignment(viewer.id());
            StarStreamManager.ChannelSnapshot best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (StarStreamManager.ChannelSnapshot channel : live) {
                ServerPlayer owner = channel.owner();
                // A full channel is skipped entirely, even for a viewer already seated there.
                if (seats.getOrDefault(owner.getUUID(), 0) >= StarStreamManager.watcherLimit(owner)) {
                    continue;
                }
                // Score example: activity 5, 40 subscribers (30 capped to 20), 4 watchers (6),
                // noise 0.5 (3) gives 34. The noise stays fixed for a viewer and channel pair
                // within a 1200-tick window.
                double score = data.activity(owner.getUUID(), now)
                        + Math.min(20.0, channel.subscribers() * 0.75)
                        + Math.min(10.0, channel.watchers() * 1.5)
                        + deterministicNoise(viewer.id(), owner.getUUID(), now / 1200L) * 6.0;
                // A small bonus for the current channel makes viewers tend to stay where they
                // were.
                if (owner.getUUID().equals(current)) score += 8.0;
                if (hasSponsoredIncarnation(owner, viewer.id())) score += 75.0;
                // A strict comparison keeps the earliest channel in leaderboard order on ties.
                if (score > bestScore) {
                    bestScore = score;
                    best = channel;
                }
            }
            // Each viewer's bar lies between 12 and 67 and changes every 1200 ticks, so some
            // viewers sit out some windows. A sponsor's +75 usually clears it.
            double threshold = 12.0 + deterministicAudienceThreshold(viewer.id(), now / 1200L) * 55.0;
            if (best == null || bestScore < threshold) {
                data.assign(viewer.id(), null);
            } else {
                data.assign(viewer.id(), best.owner().getUUID());
                // Presence is recorded only on a seat, so unseated viewers add no history.
                data.recordViewerPresence(best.owner().getUUID(), viewer.id());
                // Counting the new seat right away lets later viewers in this same pass see the
                // channel filling up.
                seats.put(best.owner().getUUID(), seats.getOrDefault(best.owner().getUUID(), 0) + 1);
            }
        }

        // Donations and messages run after all seating, so they use this tick's viewer lists.
        for (StarStreamManager.ChannelSnapshot channel : live) {
            maybeDonate(channel.owner(), data, now);
            maybeMessage(channel.owner(), data, now);
        }
    }

    public static List<String> activeViewerNames(ServerPlayer owner) {
        if (owner == null || owner.getServer() == null) return List.of();
        return StarStreamWorldData.get(owner.getServer()).viewers(owner.getUUID()).stream()
                .map(NpcStarStreamManager::displayName)
                .toList();
    }

    public static int activeViewerCount(ServerPlayer owner) {
        return activeViewerNames(owner).size();
    }

    public static List<String> frequentViewerNames(ServerPlayer owner, int limit) {
        if (owner == null || owner.getServer() == null) return List.of();
        return StarStreamWorldData.get(owner.getServer()).frequentViewers(owner.getUUID(), limit).stream()
                .map(NpcStarStreamManager::displayName)
                .toList();
    }

    /**
     * Returns a weight of 1.0 to 1.45. History adds frequency/200 capped at 0.25 (frequency 30
     * gives 0.15), and 0.20 is added if the candidate is seated on the player's channel now. Any
     * missing input gives the neutral 1.0.
     */
    public static double sponsorAffinity(ServerPlayer player, NpcConstellation candidate) {
        if (player == null || candidate == null || player.getServer() == null) return 1.0;
        UUID owner = StarStreamManager.channelOwner(player);
        if (owner == null) return 1.0;
        StarStreamWorldData data = StarStreamWorldData.get(player.getServer());
        double frequency = Math.min(0.25, data.frequency(owner, candidate.id()) / 200.0);
        double active = owner.equals(data.assignment(candidate.id())) ? 0.20 : 0.0;
        return 1.0 + frequency + active;
    }

    public static void recordKill(ServerPlayer incarnation, LivingEntity victim) {
        if (incarnation == null || victim == null || incarnation.getServer() == null) return;
        UUID owner = StarStreamManager.channelOwner(incarnation);
        if (owner == null) return;
        StarStreamWorldData data = StarStreamWorldData.get(incarnation.getServer());
        // Activity weight is 3 for a player, 2 for a victim with max health 200 or more, and 0.15
        // otherwise.
        data.addActivity(owner, victim instanceof ServerPlayer ? 3.0 : victim.getMaxHealth() >= 200.0f ? 2.0 : 0.15, incarnation.level().getGameTime());
        NpcSponsorManager.sponsor(incarnation).ifPresent(sponsor -> {
            // Favor changes only while the sponsor is watching this channel. Activity above is
            // added either way.
            if (!owner.equals(data.assignment(sponsor.id()))) return;
            int favor = streamedKillFavor(sponsor, victim);
            if (favor != 0) NpcSponsorManager.addFavor(incarnation, favor, false);
        });
    }

    public static void recordScenarioResult(ServerPlayer incarnation, Scenario scenario, boolean completed) {
        if (incarnation == null || scenario == null || incarnation.getServer() == null) return;
        UUID owner = StarStreamManager.channelOwner(incarnation);
        if (owner == null) return;
        StarStreamWorldData data = StarStreamWorldData.get(incarnation.getServer());
        NpcSponsorManager.sponsor(incarnation).ifPresent(sponsor -> {
            if (owner.equals(data.assignment(sponsor.id()))) {
                // A completed scenario gives +3 favor and a failed one gives -2.
                NpcSponsorManager.addFavor(incarnation, completed ? 3 : -2, false);
            }
        });
    }

    private static void maybeDonate(ServerPlayer owner, StarStreamWorldData data, long now) {
        List<String> viewers = data.viewers(owner.getUUID());
        // The 1200-tick cooldown is a multiple of the 200-tick cadence, so donations are at least
        // exactly 1200 ticks apart.
        if (viewers.isEmpty() || now - data.lastDonationTick(owner.getUUID()) < 1200L) return;
        double activity = data.activity(owner.getUUID(), now);
        if (activity < 3.0) return;
        // Example: activity 14 gives 0.08 + 0.1 = 0.18. The chance reaches its 0.85 cap at
        // activity 107.8. A failed roll does not set the cooldown, so the next tick can try again.
        double chance = Math.min(0.85, 0.08 + activity / 140.0);
        if (owner.getRandom().nextDouble() >= chance) return;

        List<ServerPlayer> members = new ArrayList<>();
        for (UUID id : StarStreamManager.incarnations(owner)) {
            ServerPlayer member = owner.getServer().getPlayerList().getPlayer(id);
            // Only online incarnations still on this owner's channel count. The same rule applies
            // to loaded NPC incarnations below.
            if (member != null && owner.getUUID().equals(StarStreamManager.channelOwner(member))) members.add(member);
        }
        List<NpcIncarnationEntity> npcMembers = new ArrayList<>();
        for (UUID id : StarStreamManager.npcIncarnations(owner)) {
            NpcIncarnationEntity member = StarStreamManager.findNpcIncarnation(owner.getServer(), id);
            if (member != null && owner.getUUID().equals(StarStreamManager.npcChannelOwner(member))) npcMembers.add(member);
        }
        if (members.isEmpty() && npcMembers.isEmpty()) return;

        String viewer = viewers.get(owner.getRandom().nextInt(viewers.size()));
        // Prefer donating to members this viewer sponsors; otherwise any member
        List<Object> preferred = new ArrayList<>();
        for (ServerPlayer member : members) {
            if (NpcSponsorManager.sponsor(member).map(value -> value.id().equals(viewer)).orElse(false)) preferred.add(member);
        }
        for (NpcIncarnationEntity member : npcMembers) {
            if (viewer.equals(member.sponsorId())) preferred.add(member);
        }
        // When no member is sponsored by the picked viewer, a fresh list gets every player and NPC
        // member instead.
        List<Object> choices = preferred.isEmpty() ? new ArrayList<>() : preferred;
        if (choices.isEmpty()) { choices.addAll(members); choices.addAll(npcMembers); }
        Object target = choices.get(owner.getRandom().nextInt(choices.size()));
        // Example: activity 10 and 3 viewers gives 250 + 500 + 750 = 1500 coins, then clamped to
        // 100 to 50000.
        long amount = Math.min(50000L,
                Math.max(100L, Math.round(250.0 + activity * activity * 5.0 + viewers.size() * 250.0)));
        String targetName;
        if (target instanceof ServerPlayer playerTarget) {
            StarStreamManager.donateFromNpc(owner, playerTarget, amount, displayName(viewer));
            targetName = playerTarget.getGameProfile().getName();
        } else {
            NpcIncarnationEntity npcTarget = (NpcIncarnationEntity) target;
            StarStreamManager.donateFromNpc(owner, npcTarget, amount, displayName(viewer));
            targetName = npcTarget.incarnationName();
        }
        data.setLastDonationTick(owner.getUUID(), now);
        data.addFeed(owner.getUUID(), displayName(viewer) + " donated " + amount + " Coins to " + targetName + ".");
    }

    private static void maybeMessage(ServerPlayer owner, StarStreamWorldData data, long now) {
        List<String> viewers = data.viewers(owner.getUUID());
        if (viewers.isEmpty() || now - data.lastMessageTick(owner.getUUID()) < 900L) return;
        // The cooldown is set before the roll, so a failed roll still waits. With the 200-tick
        // cadence, checks happen 1000 ticks apart.
        data.setLastMessageTick(owner.getUUID(), now);
        double activity = data.activity(owner.getUUID(), now);
        // Requires activity of at least 1. The chance is 0.12 + activity/150 capped at 0.70, so
        // activity 30 gives 0.32.
        if (activity < 1.0 || owner.getRandom().nextDouble() >= Math.min(0.70, 0.12 + activity / 150.0)) return;
        String viewer = viewers.get(owner.getRandom().nextInt(viewers.size()));
        String[] remarks = {
                "This channel has become interesting.",
                "Show us how this scenario ends, Incarnations.",
                "The probability around this channel is shifting.",
                "I will continue watching for now.",
                "An unexpected story may begin here."
        };
        String remark = remarks[owner.getRandom().nextInt(remarks.length)];
        StarStreamManager.sendNpcChannelMessage(owner, displayName(viewer), remark);
        data.addFeed(owner.getUUID(), displayName(viewer) + ": " + remark);
    }

    /**
     * Checks online player incarnations and loaded NPC incarnations listed for the owner, without
     * checking which channel they are on now.
     */
    private static boolean hasSponsoredIncarnation(ServerPlayer owner, String viewerId) {
        if (owner == null || viewerId == null) return false;
        for (UUID id : StarStreamManager.incarnations(owner)) {
            ServerPlayer member = owner.getServer().getPlayerList().getPlayer(id);
            if (member != null && NpcSponsorManager.sponsor(member).map(value -> value.id().equals(viewerId)).orElse(false)) return true;
        }
        for (UUID id : StarStreamManager.npcIncarnations(owner)) {
            NpcIncarnationEntity npc = StarStreamManager.findNpcIncarnation(owner.getServer(), id);
            if (npc != null && viewerId.equals(npc.sponsorId())) return true;
        }
        return false;
    }

    private static int streamedKillFavor(NpcConstellation sponsor, LivingEntity victim) {
        boolean player = victim instanceof ServerPlayer;
        boolean boss = victim.getMaxHealth() >= 200.0f;
        String preferences = String.join(" ", sponsor.preferences()).toLowerCase(Locale.ROOT);
        // The penalty keywords are checked first, so a sponsor listing both "healing" and
        // "punishing" gets -4 for a player kill.
        if (player && (preferences.contains("without killing") || preferences.contains("healing") || preferences.contains("protecting villages"))) {
            return -4;
        }
        if (player && (preferences.contains("punishing") || preferences.contains("destruction") || preferences.contains("kill streak"))) {
            return 2;
        }
        // A victim matched by neither keyword rule earns 2 only when its max health is at least
        // 200.
        return boss ? 2 : 0;
    }

    // Stable pseudo-random value in [0, 1] for a viewer/channel pair within a time window
    private static double deterministicNoise(String viewer, UUID owner, long window) {
        // Mixes the viewer hash, both UUID halves and the window, then folds the high bits into
        // the low 16. The same inputs always give the same value.
        long value = viewer.hashCode() * 31L + owner.getMostSignificantBits() * 17L +
                owner.getLeastSignificantBits() + window * 1103515245L;
        value ^= value >>> 33;
        // The low 16 bits divided by 65535 map onto 0..1 inclusive.
        return (value & 0xFFFFL) / 65535.0;
    }

    // Stable pseudo-random value in [0, 1] per viewer within a time window
    private static double deterministicAudienceThreshold(String viewer, long window) {
        // Depends only on viewer and window, so a viewer's bar is the same for every channel in a
        // window.
        long value = viewer.hashCode() * 2654435761L + window * 1103515245L;
        value ^= value >>> 29;
        return (value & 0xFFFFL) / 65535.0;
    }

    private static String displayName(String id) {
        Viewer viewer = BY_ID.get(id);
        // An id not in the roster falls back to its underscores as spaces, so "some_id" shows as
        // "some id".
        return viewer == null ? id.replace('_', ' ') : viewer.displayName();
    }

    private static List<Viewer> buildViewerRoster() {
        // Keyed by id, so a duplicate id overwrites the earlier viewer but keeps its first
        // position.
        Map<String, Viewer> values = new LinkedHashMap<>();
        for (NpcConstellation constellation : NpcConstellation.values()) {
            values.put(constellation.id(), new Viewer(constellation.id(), constellation.displayName()));
        }
        // The three extra viewers are appended after every constellation unless one shares an id,
        // in which case it takes that earlier slot.
        values.put("great_sage_heavens_equal", new Viewer("great_sage_heavens_equal", "Great Sage, Heaven's Equal"));
        values.put("god_of_wine_and_ecstasy", new Viewer("god_of_wine_and_ecstasy", "God of Wine and Ecstasy"));
        values.put("spear_that_draws_the_boundaries_of_the_sea", new Viewer("spear_that_draws_the_boundaries_of_the_sea", "Spear that Draws the Boundaries of the Sea"));
        // The copy is immutable and keeps insertion order, which the rotation in `tick` indexes
        // into.
        return List.copyOf(values.values());
    }

    private static Map<String, Viewer> buildViewerMap() {
        Map<String, Viewer> values = new LinkedHashMap<>();
        for (Viewer viewer : VIEWERS) values.put(viewer.id(), viewer);
        // Used only for lookup, so the loss of insertion order in the immutable copy does not
        // matter.
        return Map.copyOf(values);
    }
}
