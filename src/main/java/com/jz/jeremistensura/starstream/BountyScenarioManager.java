/*
 * Runs a timed player bounty in which one online player is the target and a channel owner plus
 * that owner's viewers hunt them. start stores the bounty in an in-memory map keyed by target
 * UUID, mirrors it into the target's persistent NBT and turns the given incarnation NPCs into
 * attackers or passive escorts. tick, called with the server, restores bounties from NBT, cancels
 * everything when scenarios are disabled, pays the survival reward after the deadline and shows a
 * once-per-second countdown. onActualDeath pays the full reward to a credited hunter. Every
 * ending, whether death, survival or cancellation, goes through finish, which announces the
 * result, clears NBT, releases NPCs and drops the map entry.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.scenario.ScenarioRules;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class BountyScenarioManager {
    /**
     * NPC NBT keys: the escort owner, the player the NPC is hunting, and a flag for NPCs told to
     * stay out of the fight.
     */
    public static final String TAG_ESCORT = "JeremisNpcDokkaebiEscort";
    public static final String TAG_TARGET = "JeremisBountyTarget";
    public static final String TAG_PASSIVE = "JeremisBountyPassive";
    /**
     * Player NBT keys that let a bounty outlive a server restart; save writes all five and clear
     * removes all five.
     */
    private static final String ACTIVE = "JeremisBountyScenarioActive";
    private static final String OWNER = "JeremisBountyScenarioOwner";
    private static final String OWNER_NAME = "JeremisBountyScenarioOwnerName";
    private static final String DEADLINE = "JeremisBountyScenarioDeadline";
    private static final String REWARD = "JeremisBountyScenarioReward";
    /**
     * 6000 ticks at 20 ticks per second is five minutes, which matches the "5:00" in the start
     * messages.
     */
    private static final long DURATION = 6000L;
    /**
     * Keyed by target UUID, so a player can be the target of at most one bounty at a time; it is
     * rebuilt from player NBT after a restart.
     */
    private static final Map<UUID, Bounty> ACTIVE_BOUNTIES = new LinkedHashMap<>();

    private BountyScenarioManager() {
    }

    /**
     * Returns false without changing anything when the owner or target is null, scenarios are
     * disabled, or the target already has a bounty. The deadline is overworld game time plus
     * DURATION.
     */
    public static boolean start(UUID owner, String ownerName, ServerPlayer target, List<NpcIncarnationEntity> possibleAttackers) {
        if (owner == null || target == null || !ScenarioRules.enabled(target) || ACTIVE_BOUNTIES.containsKey(target.getUUID())) return false;
        long now = target.getServer().overworld().getGameTime();
        long reward = rewardFor(EnergyHelper.getMaxEP(target));
        Bounty bounty = new Bounty(owner, safeName(ownerName), target.getUUID(), now + DURATION, reward);
        ACTIVE_BOUNTIES.put(target.getUUID(), bounty);
        // The NBT copy is written at once, so the bounty can be restored from the player even
        // though the map does not survive a restart.
        save(target, bounty);
        for (NpcIncarnationEntity npc : possibleAttackers == null ? List.<NpcIncarnationEntity>of() : possibleAttackers) {
            if (npc == null || !npc.isAlive()) continue;
            // BETRAYER NPCs always attack; any other NPC attacks with probability 0.70 and
            // otherwise stays passive.
            boolean attacker = npc.personality() == NpcIncarnationData.Personality.BETRAYER || npc.getRandom().nextDouble() < 0.70D;
            CompoundTag data = npc.getPersistentData();
            // Every living NPC gets the escort tag, whichever side it takes.
            data.putUUID(TAG_ESCORT, owner);
            if (attacker) {
                data.putUUID(TAG_TARGET, target.getUUID());
                // TAG_TARGET and TAG_PASSIVE are kept mutually exclusive, so an NPC reused from an
                // earlier bounty loses its old role.
                data.remove(TAG_PASSIVE);
                npc.setTarget(target);
            } else {
                data.remove(TAG_TARGET);
                data.putBoolean(TAG_PASSIVE, true);
                npc.setTarget(null);
            }
        }
        announce(target.getServer(), bounty, "A Bounty Scenario has begun! Reward: " + reward + " Coins • Time limit: 5:00.");
        target.sendSystemMessage(Component.literal("[Bounty Scenario] Objective: SURVIVE for 5:00. You are the target.").withStyle(ChatFormatting.RED));
        return true;
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = server.overworld().getGameTime();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Restores a bounty the map does not hold but the player's NBT still flags, such as
            // after a restart.
            if (player.getPersistentData().getBoolean(ACTIVE) && !ACTIVE_BOUNTIES.containsKey(player.getUUID())) {
                Bounty loaded = load(player);
                if (loaded != null) ACTIVE_BOUNTIES.put(player.getUUID(), loaded);
            }
        }
        if (!ScenarioRules.enabled(server)) {
            // Iterates over a copy because finish removes entries from the map.
            for (Bounty bounty : new ArrayList<>(ACTIVE_BOUNTIES.values())) finish(server, bounty, "The Bounty Scenario was cancelled because scenarios were disabled.");
            return;
        }
        for (Bounty bounty : new ArrayList<>(ACTIVE_BOUNTIES.values())) {
            ServerPlayer target = server.getPlayerList().getPlayer(bounty.target());
            if (target == null) {
                ACTIVE_BOUNTIES.put(bounty.target(), new Bounty(bounty.owner(), bounty.ownerName(), bounty.target(), bounty.deadline() + 1L, bounty.reward()));
                continue;
            }
            if (target.getPersistentData().getLong(DEADLINE) != bounty.deadline()) save(target, bounty);
            // A target found dead goes through the normal death path, with the kill credit used as
            // the killer.
            if (!target.isAlive()) {
                onActualDeath(target, target.getKillCredit());
                continue;
            }
            long remaining = Math.max(0L, bounty.deadline() - now);
            if (remaining <= 0L) {
                // Survivors get half the reward, at least 1: a 5000 reward pays 2500.
                long survival = Math.max(1L, bounty.reward() / 2L);
                CoinManager.add(target, survival);
                target.sendSystemMessage(Component.literal("You survived the Bounty Scenario and earned " + survival + " Coins.").withStyle(ChatFormatting.GOLD));
                finish(server, bounty, target.getGameProfile().getName() + " survived the bounty.");
                continue;
            }
            // Runs once per second, when game time is a multiple of 20; passing true shows the
            // text above the hotbar instead of in chat.
            if (now % 20L == 0L) {
                String time = format(remaining);
                target.displayClientMessage(Component.literal("Bounty Scenario • Survive • " + time).withStyle(ChatFormatting.RED), true);
                for (ServerPlayer hunter : server.getPlayerList().getPlayers()) {
                    if (hunter != target && isHunter(hunter, bounty.owner())) {
                        hunter.displayClientMessage(Component.literal("Bounty Scenario • Kill " + target.getGameProfile().getName() + " • " + time).withStyle(ChatFormatting.GOLD), true);
                    }
                }
            }
        }
    }

    /**
     * Pays the reward only to a hunter other than the target. The bounty is finished whether or
     * not anyone is paid. If the map has no entry, the bounty is read from the player's NBT.
     */
    public static void onActualDeath(ServerPlayer target, Entity directKiller) {
        if (target == null || target.getServer() == null) return;
        Bounty bounty = ACTIVE_BOUNTIES.get(target.getUUID());
        if (bounty == null) bounty = load(target);
        if (bounty == null) return;
        if (!ScenarioRules.enabled(target)) {
            finish(target.getServer(), bounty, "The Bounty Scenario was cancelled because scenarios were disabled.");
            return;
        }
        // A player who dealt the killing blow takes priority; otherwise the target's own kill
        // credit is used.
        Entity credit = directKiller instanceof ServerPlayer ? directKiller : target.getKillCredit();
        if (credit instanceof ServerPlayer killer && killer != target && isHunter(killer, bounty.owner())) {
            CoinManager.add(killer, bounty.reward());
            killer.sendSystemMessage(Component.literal("Bounty claimed: " + bounty.reward() + " Coins.").withStyle(ChatFormatting.GOLD));
        }
        finish(target.getServer(), bounty, target.getGameProfile().getName() + " was eliminated.");
    }

    /**
     * Maps maximum EP to a reward tier, with each upper bound exclusive: 120000 EP falls under
     * 250000 and gives 15000, and exactly 5000000 gives 100000.
     */
    public static long rewardFor(double ep) {
        if (ep < 50_000D) return 5_000L;
        if (ep < 100_000D) return 10_000L;
        if (ep < 250_000D) return 15_000L;
        if (ep < 500_000D) return 20_000L;
        if (ep < 5_000_000D) return 40_000L;
        return 100_000L;
    }

    public static boolean isActive(ServerPlayer player) {
        // The NBT flag counts as well, so a bounty not yet restored into the map still reports
        // active.
        return player != null && (ACTIVE_BOUNTIES.containsKey(player.getUUID()) || player.getPersistentData().getBoolean(ACTIVE));
    }

    public static boolean isParticipant(ServerPlayer player) {
        if (player == null || !ScenarioRules.enabled(player)) return false;
        if (isActive(player)) return true;
        // A player with no bounty of their own counts as a participant when they hunt for any
        // active bounty's owner.
        for (Bounty bounty : ACTIVE_BOUNTIES.values()) if (isHunter(player, bounty.owner())) return true;
        return false;
    }

    /**
     * Returns 1 when a card was opened and 0 otherwise. The player's own bounty as target is
     * preferred; failing that, it uses the first bounty in insertion order that they hunt.
     */
    public static int openScenarioCard(ServerPlayer player) {
        if (player == null || player.getServer() == null) return 0;
        Bounty bounty = ACTIVE_BOUNTIES.get(player.getUUID());
        if (bounty == null && player.getPersistentData().getBoolean(ACTIVE)) {
            bounty = load(player);
            if (bounty != null) ACTIVE_BOUNTIES.put(player.getUUID(), bounty);
        }
        if (bounty == null) {
            for (Bounty candidate : ACTIVE_BOUNTIES.values()) if (isHunter(player, candidate.owner())) { bounty = candidate; break; }
        }
        if (bounty == null) return 0;
        boolean target = player.getUUID().equals(bounty.target());
        ServerPlayer marked = player.getServer().getPlayerList().getPlayer(bounty.target());
        // An offline target is shown by UUID, since no profile name is available.
        String targetName = marked == null ? bounty.target().toString() : marked.getGameProfile().getName();
        long remaining = Math.max(0L, bounty.deadline() - player.getServer().overworld().getGameTime());
        // Each role sees what it could earn: the target sees the halved survival payout and
        // hunters see the full reward.
        long visibleReward = target ? Math.max(1L, bounty.reward() / 2L) : bounty.reward();
        List<TensuraListMenu.Entry> entries = List.of(
                info("Category", "Dokkaebi Channel Bounty"),
                info("Role", target ? "Target" : "Hunter"),
                info("Requirement", target ? "Survive" : "Eliminate " + targetName),
                info("Time", format(remaining)),
                info("Reward", visibleReward + " Coins"),
                info("Failure", "None"),
                new TensuraListMenu.Entry("RETURN", "Back to active scenarios.", "hub|scenario_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, "BOUNTY SCENARIO", "", "bounty_scenario", entries);
        return 1;
    }

    /**
     * Read-only rows: the "noop" action gives the entry nothing to do when selected.
     */
    private static TensuraListMenu.Entry info(String label, String detail) { return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper"); }

    /**
     * A hunter is the owner or any player whose channel owner is the owner. owner must be
     * non-null, which start and load ensure.
     */
    private static boolean isHunter(ServerPlayer player, UUID owner) { return player != null && (player.getUUID().equals(owner) || owner.equals(StarStreamManager.channelOwner(player))); }

    private static void announce(MinecraftServer server, Bounty bounty, String text) {
        Component line = Component.literal("[Bounty Scenario] " + text).withStyle(ChatFormatting.DARK_RED);
        // Only the target and the hunters see bounty announcements.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.getUUID().equals(bounty.target()) || isHunter(player, bounty.owner())) player.sendSystemMessage(line);
    }

    private static void finish(MinecraftServer server, Bounty bounty, String result) {
        // Announces before removing the map entry, while the bounty data is still to hand.
        announce(server, bounty, result);
        ServerPlayer target = server.getPlayerList().getPlayer(bounty.target());
        // Player NBT is only cleared when the target is online.
        if (target != null) clear(target);
        for (ServerLevel level : server.getAllLevels()) {
            // Scans every entity in every level, so its cost grows with the number of loaded
            // entities; only NPCs whose target tag names this bounty's target are reset.
            for (Entity entity : level.getAllEntities()) if (entity instanceof NpcIncarnationEntity npc) {
                CompoundTag data = npc.getPersistentData();
                if (data.hasUUID(TAG_TARGET) && data.getUUID(TAG_TARGET).equals(bounty.target())) {
                    data.remove(TAG_TARGET); data.remove(TAG_PASSIVE); npc.setTarget(null);
                }
            }
        }
        // Removed last, so tick's copied iteration and later lookups no longer see the finished
        // bounty.
        ACTIVE_BOUNTIES.remove(bounty.target());
    }

    private static void save(ServerPlayer target, Bounty bounty) {
        CompoundTag data = target.getPersistentData();
        data.putBoolean(ACTIVE, true); data.putUUID(OWNER, bounty.owner()); data.putString(OWNER_NAME, bounty.ownerName());
        data.putLong(DEADLINE, bounty.deadline()); data.putLong(REWARD, bounty.reward());
    }

    private static Bounty load(ServerPlayer target) {
        CompoundTag data = target.getPersistentData();
        // Returns null unless both the active flag and an owner UUID are present; a missing reward
        // is read as 0 and raised to 1.
        if (!data.getBoolean(ACTIVE) || !data.hasUUID(OWNER)) return null;
        return new Bounty(data.getUUID(OWNER), data.getString(OWNER_NAME), target.getUUID(), data.getLong(DEADLINE), Math.max(1L, data.getLong(REWARD)));
    }

    private static void clear(ServerPlayer target) {
        CompoundTag data = target.getPersistentData();
        data.remove(ACTIVE); data.remove(OWNER); data.remove(OWNER_NAME); data.remove(DEADLINE); data.remove(REWARD);
    }

    private static String safeName(String value) { return value == null || value.isBlank() ? "Dokkaebi" : value; }
    /**
     * Rounds ticks up to whole seconds: 6000 gives "5:00" and 21 ticks gives "0:02".
     */
    private static String format(long ticks) { long seconds = Math.max(0L, (ticks + 19L) / 20L); return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L); }
    /**
     * Immutable, so tick's deadline shift replaces the map entry with a new record.
     */
    private record Bounty(UUID owner, String ownerName, UUID target, long deadline, long reward) { }
}
