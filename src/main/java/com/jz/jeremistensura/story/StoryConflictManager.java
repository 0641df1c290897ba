/*
 * Runs player-versus-player Story Conflicts in two stages. First, combat damage between players
 * whose equipped, awakened Giant Stories have a conflict rule records a pending pair. Then the
 * per-player tick starts a conflict once both have hit each other and stayed in range for the
 * configured delay. Both players share one active conflict, which scores points from story events
 * and ends by death, logout, distance, idle timeout or maximum duration; finish then records it
 * and pays Authority to the winner. All state is static and is wiped when a different server
 * instance appears.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.StoryConfig;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Story Conflicts: two players with opposed awakened Giant Stories fight for Authority (guidebook II.5).
 */
public final class StoryConflictManager {
    /**
     * Pending pairs are keyed by key(), so a hit in either direction finds the same entry.
     */
    private static final Map<String, Pending> PENDING = new HashMap<>();
    /**
     * Both participants map to the same Conflict object, so shared membership can be tested by
     * reference.
     */
    private static final Map<UUID, Conflict> ACTIVE = new HashMap<>();
    private static MinecraftServer activeRuntimeServer;

    private static final class Pending {
        /**
         * first is the attacker whose hit created the entry, and only that player's tick processes
         * it.
         */
        private final UUID first;
        private final UUID second;
        private boolean firstHit;
        private boolean secondHit;
        /**
         * -1 means the close-range delay has not started yet; it is set on the first tick after
         * both players have hit.
         */
        private long closeSince = -1L;

        private Pending(UUID first, UUID second) {
            this.first = first;
            this.second = second;
        }
    }

    private static final class Conflict {
        /**
         * Every array is indexed by side: 0 for the first player passed to start, 1 for the
         * second.
         */
        private final UUID[] sides = new UUID[2];
        private final ResourceLocation[] giants = new ResourceLocation[2];
        private final Vec3[] origins = new Vec3[2];
        private final int[] scores = new int[2];
        private final StoryConflictRule rule;
        private final long start;
        private long lastDamage;

        private Conflict(ServerPlayer a, ServerPlayer b, ResourceLocation giantA, ResourceLocation giantB,
                         StoryConflictRule rule, long now) {
            sides[0] = a.getUUID();
            sides[1] = b.getUUID();
            giants[0] = giantA;
            giants[1] = giantB;
            origins[0] = a.position();
            origins[1] = b.position();
            this.rule = rule;
            this.start = now;
            this.lastDamage = now;
        }

        /**
         * Any UUID other than side 0's is treated as side 1, so callers must pass a participant.
         */
        private int side(UUID player) {
            return sides[0].equals(player) ? 0 : 1;
        }
    }

    private StoryConflictManager() {
    }

    public static void onCombatDamage(ServerPlayer attacker, ServerPlayer victim, float amount) {
        if (!StoryConfig.conflictsEnabled() || attacker == victim) {
            return;
        }
        ensureRuntimeServer(attacker.getServer());
        long now = attacker.level().getGameTime();
        // An attacker already in a conflict never opens a pending pair. The hit only refreshes the
        // idle timer when the victim is the rival.
        Conflict conflict = ACTIVE.get(attacker.getUUID());
        if (conflict != null) {
            if (conflict == ACTIVE.get(victim.getUUID())) {
                conflict.lastDamage = now;
            }
            return;
        }
        if (ACTIVE.containsKey(victim.getUUID()) || opposedRule(attacker, victim) == null) {
            return;
        }
        // The entry is created with the attacker as first. A later hit by the victim sets
        // secondHit on the same entry.
        Pending pending = PENDING.computeIfAbsent(key(attacker.getUUID(), victim.getUUID()),
                ignored -> new Pending(attacker.getUUID(), victim.getUUID()));
        if (pending.first.equals(attacker.getUUID())) {
            pending.firstHit = true;
        } else {
            pending.secondHit = true;
        }
    }

    public static void tick(ServerPlayer player) {
        if (!StoryConfig.conflictsEnabled()) {
            return;
        }
        ensureRuntimeServer(player.getServer());
        long now = player.level().getGameTime();
        double maxDistance = StoryConfig.conflictMaxDistance();
        // Returning true drops the entry. That happens when the rival is offline, in another level
        // or too far away, or once a start has been attempted.
        PENDING.values().removeIf(pending -> {
            if (!pending.first.equals(player.getUUID())) {
                return false;
            }
            ServerPlayer other = player.getServer().getPlayerList().getPlayer(pending.second);
            if (other == null || other.level() != player.level() || player.distanceTo(other) > maxDistance) {
                return true;
            }
            if (!pending.firstHit || !pending.secondHit) {
                return false;
            }
            if (pending.closeSince < 0L) {
                pending.closeSince = now;
            }
            // The delay in seconds becomes ticks: a 3-second setting needs now - closeSince of at
            // least 60. closeSince is not reset while the pair stays in range.
            if (now - pending.closeSince < StoryConfig.conflictStartDelaySeconds() * 20L) {
                return false;
            }
            // The start is skipped, and the entry still discarded, when either player is in a
            // scenario or already fighting.
            if (!StoryEffectManager.isInScenario(player) && !StoryEffectManager.isInScenario(other)
                    && !isActive(player) && !isActive(other)) {
                start(player, other);
            }
            return true;
        });
        Conflict conflict = ACTIVE.get(player.getUUID());
        // Only side 0's tick evaluates the conflict, so each end condition is checked once per
        // tick.
        if (conflict == null || conflict.side(player.getUUID()) != 0) {
            return;
        }
        ServerPlayer other = player.getServer().getPlayerList().getPlayer(conflict.sides[1]);
        if (other == null) {
            finish(player.getServer(), conflict, conflict.sides[0]);
        } else if (StoryEffectManager.isInScenario(player) || StoryEffectManager.isInScenario(other)) {
            cancelTransient(player, "a scenario began");
        } else if (other.level() != player.level() || player.distanceTo(other) > maxDistance) {
            // The player who moved farther from their own starting point counts as escaping and
            // loses. On equal distances side 0 counts as the escaper, so side 1 wins.
            boolean firstEscaped = player.position().distanceTo(conflict.origins[0])
                    >= other.position().distanceTo(conflict.origins[1]);
            finish(player.getServer(), conflict, conflict.sides[firstEscaped ? 1 : 0]);
        } else if (now - conflict.lastDamage > StoryConfig.conflictCombatTimeoutSeconds() * 20L
                || now - conflict.start > StoryConfig.conflictMaximumDurationSeconds() * 20L) {
            // Timeout or maximum duration goes to the higher score. Scores 5 and 3 give diff 2, so
            // side 0 wins; equal scores give a null winner, a draw.
            int diff = conflict.scores[0] - conflict.scores[1];
            finish(player.getServer(), conflict, diff == 0 ? null : conflict.sides[diff > 0 ? 0 : 1]);
        }
    }

    public static void onStoryEvent(StoryEventContext context) {
        Conflict conflict = ACTIVE.get(context.player().getUUID());
        if (conflict != null) {
            // Points come from the rule's table for the event type; types missing from the table
            // add 0.
            conflict.scores[conflict.side(context.player().getUUID())] += conflict.rule.scores().getOrDefault(context.type(), 0);
        }
    }

    public static void onDeath(ServerPlayer dead, ServerPlayer killer) {
        Conflict conflict = ACTIVE.get(dead.getUUID());
        if (conflict != null) {
            finish(dead.getServer(), conflict, conflict.sides[1 - conflict.side(dead.getUUID())]);
        }
    }

    public static void onLogout(ServerPlayer player) {
        // Leaving counts as dying, so the rival wins an active conflict.
        onDeath(player, null);
        PENDING.values().removeIf(pending -> pending.first.equals(player.getUUID()) || pending.second.equals(player.getUUID()));
    }

    /**
     * Ends the conflict without finish: nothing is recorded, no Authority is paid, and both sides
     * are only told the reason.
     */
    public static void cancelTransient(ServerPlayer player, String reason) {
        PENDING.values().removeIf(pending -> pending.first.equals(player.getUUID()) || pending.second.equals(player.getUUID()));
        Conflict conflict = ACTIVE.get(player.getUUID());
        if (conflict == null) {
            return;
        }
        for (UUID side : conflict.sides) {
            ACTIVE.remove(side);
            ServerPlayer online = player.getServer().getPlayerList().getPlayer(side);
            if (online != null) {
                online.sendSystemMessage(Component.literal("Story Conflict cancelled: " + reason + ".").withStyle(ChatFormatting.GRAY));
            }
        }
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    public static String summary(ServerPlayer player) {
        Conflict conflict = ACTIVE.get(player.getUUID());
        if (conflict == null) {
            return "None";
        }
        int own = conflict.side(player.getUUID());
        ServerPlayer rival = player.getServer().getPlayerList().getPlayer(conflict.sides[1 - own]);
        // Produces a line like "vs Name • 4 : 2" with the caller's score first; an offline rival
        // shows as "?".
        return "vs " + (rival == null ? "?" : rival.getGameProfile().getName()) + " • " + conflict.scores[own]
                + " : " + conflict.scores[1 - own];
    }

    /**
     * Starts at once, bypassing the mutual-hit and delay checks. Returns 1 when started, or 0 for
     * the same player, a player already fighting, or a pair with no opposed rule.
     */
    public static int adminStart(ServerPlayer first, ServerPlayer second) {
        if (first == second || isActive(first) || isActive(second) || opposedRule(first, second) == null) {
            return 0;
        }
        ensureRuntimeServer(first.getServer());
        start(first, second);
        return 1;
    }

    private static StoryConflictRule opposedRule(ServerPlayer a, ServerPlayer b) {
        PlayerStoryData first = PlayerStoryData.get(a);
        PlayerStoryData second = PlayerStoryData.get(b);
        ResourceLocation giantA = first.equippedGiant();
        ResourceLocation giantB = second.equippedGiant();
        // Both players need an equipped Giant Story that is awakened; only then is the registry
        // asked for a rule between the two.
        if (giantA == null || giantB == null || !first.isGiantAwakened(giantA) || !second.isGiantAwakened(giantB)) {
            return null;
        }
        return StoryConflictRegistry.between(giantA, giantB).orElse(null);
    }

    private static void start(ServerPlayer a, ServerPlayer b) {
        // The rule is looked up again because equipment can change during the start delay.
        StoryConflictRule rule = opposedRule(a, b);
        if (rule == null) {
            return;
        }
        Conflict conflict = new Conflict(a, b, PlayerStoryData.get(a).equippedGiant(), PlayerStoryData.get(b).equippedGiant(),
                rule, a.level().getGameTime());
        ACTIVE.put(a.getUUID(), conflict);
        ACTIVE.put(b.getUUID(), conflict);
        Component message = Component.literal("Story Conflict! " + a.getGameProfile().getName() + " and "
                + b.getGameProfile().getName() + " clash over their Giant Stories.").withStyle(ChatFormatting.GOLD);
        a.sendSystemMessage(message);
        b.sendSystemMessage(message);
    }

    private static void finish(MinecraftServer server, Conflict conflict, UUID winner) {
        // Overworld game time is used, so records and cooldowns share one clock whatever dimension
        // the players are in.
        long now = server.overworld().getGameTime();
        // Both entries are removed before any player is updated, so neither counts as active while
        // results are recorded and reapplied.
        for (int side = 0; side < 2; side++) {
            ACTIVE.remove(conflict.sides[side]);
        }
        for (int side = 0; side < 2; side++) {
            ServerPlayer player = server.getPlayerList().getPlayer(conflict.sides[side]);
            if (player == null) {
                continue;
            }
            UUID rival = conflict.sides[1 - side];
            // null means a draw, which records no win and pays no reward.
            Boolean won = winner == null ? null : winner.equals(player.getUUID());
            PlayerStoryData data = PlayerStoryData.get(player);
            data.recordConflict(conflict.giants[side], conflict.giants[1 - side], rival, won, conflict.scores[side],
                    conflict.scores[1 - side], now);
            // The reward cooldown is per rival. Beating the same opponent pays again only after
            // sameOpponentRewardCooldownSeconds × 20 ticks, e.g. 600 seconds is 12,000 ticks.
            String rewardKey = "ConflictReward_" + rival;
            if (Boolean.TRUE.equals(won) && data.cooldown(rewardKey) <= now) {
                data.setAuthorityPoints(conflict.giants[side],
                        data.authorityPoints(conflict.giants[side]) + conflict.rule.winnerAuthority());
                data.setCooldown(rewardKey, now + StoryConfig.sameOpponentRewardCooldownSeconds() * 20L);
            }
            data.save();
            StoryEffectManager.reapply(player);
            player.sendSystemMessage(Component.literal(won == null ? "The Story Conflict ended in a draw."
                            : won ? "You won the Story Conflict." : "You lost the Story Conflict.")
                    .withStyle(won == null ? ChatFormatting.GRAY : won ? ChatFormatting.GOLD : ChatFormatting.RED));
        }
    }

    private static String key(UUID a, UUID b) {
        // Orders the two UUIDs so (a, b) and (b, a) give the same key.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static void ensureRuntimeServer(MinecraftServer server) {
        // A server instance different from the stored one clears all pending and active conflicts,
        // so no state carries over to it.
        if (server == null || activeRuntimeServer == server) {
            return;
        }
        PENDING.clear();
        ACTIVE.clear();
        activeRuntimeServer = server;
    }
}
