/*
 * Runs a one-minute kill challenge per player, with its progress stored in the player's persistent
 * NBT under PlayerPersisted. offer starts it and queues an info card, and onKill banks coins per
 * kill. tick counts down, then pays out through CoinManager or kills the player, and onActualDeath
 * records failure. A State integer drives the flow: 0 not yet offered, 1 running, 2 completed, 3
 * failed, 4 cancelled. Every step reads a copy of the tag and writes it back with save.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public final class ProofOfValueManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA = "JeremisProofOfValue";
    /**
     * Game ticks; at 20 ticks per second this is the 60 seconds shown as "1 MINUTE" on the card.
     */
    private static final long DURATION = 1200L;

    private ProofOfValueManager() {
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null
                && FeatureConfig.proofOfValueEnabled()
                && ScenarioRules.enabled(player)
                && data(player).getInt("State") == 1;
    }

    public static void offerAll(MinecraftServer server) {
        if (server == null || !ScenarioRules.enabled(server) || !FeatureConfig.proofOfValueEnabled()) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            offer(player);
        }
    }

    /**
     * Only a player in State 0 moves to State 1, so repeated calls, including those from offerAll,
     * never restart a running, finished or cancelled challenge. The deadline is measured in the
     * player's own level game time.
     */
    public static void offer(ServerPlayer player) {
        if (player == null || !ScenarioRules.enabled(player) || !FeatureConfig.proofOfValueEnabled()) {
            return;
        }
        CompoundTag data = data(player);
        if (data.getInt("State") != 0) {
            return;
        }
        data.putInt("State", 1);
        data.putLong("Deadline", player.level().getGameTime() + DURATION);
        data.putInt("Kills", 0);
        data.putLong("Coins", 0L);
        save(player, data);
        ScenarioTensuraMenus.queueOpen(player, ProofOfValueManager::openCard);
    }

    private static void openCard(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "MAIN"),
                info("DIFFICULTY", "F"),
                info("TIME LIMIT", "1 MINUTE"),
                info("CLEAR CONDITION", "KILL ONE OR MORE LIVING ORGANISMS"),
                info("REWARD", "COINS BASED ON EVERY VALID KILL"),
                info("PENALTY FOR FAILURE", "DEATH"),
                new TensuraListMenu.Entry("RETURN", "Back to active scenarios.", "hub|scenario_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, "MAIN SCENARIO #1 — PROVE YOUR VALUE", "", "proof_of_value", entries);
    }

    /**
     * Returns 1 and reopens the card only while the challenge is running; otherwise it returns 0
     * and shows nothing.
     */
    public static int status(ServerPlayer player) {
        if (!isActive(player)) {
            return 0;
        }
        openCard(player);
        return 1;
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
    }

    /**
     * Kills of oneself are ignored, and only State 1 counts kills.
     */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        if (!FeatureConfig.proofOfValueEnabled() || !ScenarioRules.enabled(killer) || killer == null || victim == null || victim == killer) {
            return;
        }
        CompoundTag data = data(killer);
        if (data.getInt("State") != 1) {
            return;
        }
        int kills = data.getInt("Kills");
        // The first-kill bonus applies only when Kills is still 0. For example, a first Monster
        // kill gives 100 and a later plain animal 25, so 125 is banked.
        long coins = data.getLong("Coins") + reward(victim, kills == 0);
        data.putInt("Kills", kills + 1);
        data.putLong("Coins", coins);
        save(killer, data);
        killer.displayClientMessage(Component.literal("Proof of Value: " + (kills + 1) + " kill(s) • " + coins + " Coins banked")
                .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * There are three tiers, each paying double on the first kill: players and
     * NpcIncarnationEntity 300/150; monsters, neutral mobs or any mob with a target 100/50;
     * everything else 50/25.
     */
    private static int reward(LivingEntity victim, boolean first) {
        if (victim instanceof Player || victim instanceof NpcIncarnationEntity) {
            return first ? 300 : 150;
        }
        boolean hostileOrNeutral = victim instanceof Monster
                || victim instanceof NeutralMob
                || (victim instanceof Mob mob && mob.getTarget() != null);
        return hostileOrNeutral ? (first ? 100 : 50) : (first ? 50 : 25);
    }

    /**
     * Only a running challenge is failed, so the death that tick itself causes after saving State
     * 3 does not queue a second result.
     */
    public static void onActualDeath(ServerPlayer player) {
        if (!FeatureConfig.proofOfValueEnabled() || !ScenarioRules.enabled(player)) {
            return;
        }
        CompoundTag data = data(player);
        if (data.getInt("State") != 1) {
            return;
        }
        data.putInt("State", 3);
        save(player, data);
        ScenarioTensuraMenus.queueResult(player, false, "Main Scenario #1 — Prove Your Value", "F",
                "Kill one or more living organisms", data.getInt("Kills") + " kill(s)",
                data.getLong("Coins") + " Coins banked", "Death");
    }

    public static void tick(MinecraftServer server) {
        if (server == null || !FeatureConfig.proofOfValueEnabled()) {
            return;
        }
        long now = server.overworld().getGameTime();
        // Checks run once per 20 overworld ticks, so expiry can be noticed up to 19 ticks after
        // the deadline.
        if (now % 20L != 0L) {
            return;
        }
        if (!ScenarioRules.enabled(server)) {
            // When scenarios are disabled, running challenges are cancelled to State 4 with no
            // reward and no penalty.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                CompoundTag disabled = data(player);
                if (disabled.getInt("State") != 1) {
                    continue;
                }
                disabled.putInt("State", 4);
                save(player, disabled);
                player.sendSystemMessage(Component.literal("Main Scenario #1 was cancelled because scenarios were disabled.")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = data(player);
            if (data.getInt("State") != 1) {
                continue;
            }
            // The value is clamped so a passed deadline shows 0. Adding 19 before dividing rounds
            // up: 21 ticks left shows 2s, 20 shows 1s.
            long remaining = Math.max(0L, data.getLong("Deadline") - player.level().getGameTime());
            player.displayClientMessage(Component.literal("MAIN SCENARIO #1 • " + ((remaining + 19L) / 20L) + "s • "
                    + data.getInt("Kills") + " kill(s) • " + data.getLong("Coins") + " Coins")
                    .withStyle(ChatFormatting.AQUA), true);
            if (remaining > 0L) {
                continue;
            }
            if (data.getInt("Kills") > 0) {
                complete(player, data);
            } else {
                // State 3 is saved before player.kill() so onActualDeath sees a finished challenge
                // and stays silent.
                data.putInt("State", 3);
                save(player, data);
                ScenarioTensuraMenus.queueResult(player, false, "Main Scenario #1 — Prove Your Value", "F",
                        "Kill one or more living organisms", "0 kills", "0 Coins", "Death");
                player.kill();
            }
        }
    }

    private static void complete(ServerPlayer player, CompoundTag data) {
        // State 2 is saved before coins are credited, so a later tick cannot pay the same
        // challenge twice.
        long reward = Math.max(0L, data.getLong("Coins"));
        data.putInt("State", 2);
        save(player, data);
        CoinManager.add(player, reward);
        ScenarioTensuraMenus.queueResult(player, true, "Main Scenario #1 — Prove Your Value", "F",
                "Kill one or more living organisms", data.getInt("Kills") + " kill(s)", reward + " Coins", "Death");
    }

    /**
     * Returns a copy, or an empty tag when nothing is stored; an empty tag reads State 0, which
     * lets offer start fresh. Changes only persist through save.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED)
                : new CompoundTag();
        return persisted.contains(DATA, Tag.TAG_COMPOUND) ? persisted.getCompound(DATA).copy() : new CompoundTag();
    }

    /**
     * Rebuilds the PlayerPersisted compound from a copy and replaces only this feature's entry,
     * leaving the other keys in it untouched.
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy()
                : new CompoundTag();
        persisted.put(DATA, data);
        root.put(PLAYER_PERSISTED, persisted);
    }
}
