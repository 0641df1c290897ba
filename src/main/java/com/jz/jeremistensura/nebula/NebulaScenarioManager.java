/*
 * Runs the life of a Nebula's group scenario, from recruiting through to payout. create and join
 * put a scenario into the shared NebulaSavedData and collect entry coins into the Nebula treasury,
 * and the host-only setters change rewards or teams while it recruits. tick is driven by the
 * server and moves each scenario from RECRUITING to ACTIVE and then to COMPLETED or FAILED, or to
 * CANCELLED with refunds. The record* hooks feed contribution counters and progress only while a
 * scenario is ACTIVE. complete divides the difficulty's coin pool by reward mode through
 * payScenarioCoins, which diverts each member's chosen percent to the treasury.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Static-only holder: every entry point looks up the caller's Nebula and its scenario again, so no
 * scenario reference is cached between calls.
 */
public final class NebulaScenarioManager {
    private NebulaScenarioManager() {
    }

    /**
     * Returns 1 on success; each rejected check returns NebulaManager.fail's value or 0 when
     * scenarios are globally off. Checks run from cheapest to most specific, and nothing is stored
     * until all of them pass.
     */
    public static int create(ServerPlayer host, String rawType, String rawDifficulty,
                             int minimumMembers, int maximumMembers, long entryCost, String rawReward,
                             boolean npcsAllowed, String rules) {
        if (!ScenarioRules.requireEnabled(host)) {
            return 0;
        }
        if (!FeatureConfig.nebulaScenariosEnabled()) {
            return NebulaManager.fail(host, "Nebula Scenarios are disabled by server configuration.");
        }
        Nebula nebula = NebulaManager.membership(host);
        if (nebula == null || nebula.level() < 3) {
            return NebulaManager.fail(host, "Nebula scenarios unlock at Level 3.");
        }
        if (!nebula.hasPermission(host.getUUID(), Nebula.Permission.START_SCENARIOS)) {
            return NebulaManager.fail(host, "Your role cannot start Nebula scenarios.");
        }
        NebulaScenario.Difficulty difficulty = NebulaScenario.Difficulty.parse(rawDifficulty);
        NebulaScenario.Type type = NebulaScenario.Type.parse(rawType);
        if (difficulty == NebulaScenario.Difficulty.MYTHICAL && nebula.level() < 5) {
            return NebulaManager.fail(host, "Mythical endgame Nebula scenarios unlock at Level 5.");
        }
        // A rivalry needs at least one diplomacy entry in RIVAL state; the rival's identity is not
        // recorded on the scenario.
        if (type == NebulaScenario.Type.RIVALRY && nebula.diplomacy.values().stream()
                .noneMatch(state -> state == Nebula.DiplomacyState.RIVAL)) {
            return NebulaManager.fail(host, "A Rivalry Scenario requires an active rival Nebula.");
        }
        NebulaSavedData data = NebulaManager.data(host.getServer());
        // Only one recruiting or active scenario may exist per Nebula at a time, which is what
        // lets the other methods find "the" scenario through activeScenario.
        if (data.activeScenario(nebula.id()).isPresent()) {
            return NebulaManager.fail(host, "Your Nebula already has an active or recruiting scenario.");
        }

        // Team-combat types need two sides, so they require two members; every other type accepts
        // a lone member.
        int requiredMinimum = type == NebulaScenario.Type.RIVALRY || type == NebulaScenario.Type.INTERNAL_TRIAL ? 2 : 1;
        if (nebula.members.size() < requiredMinimum) {
            return NebulaManager.fail(host, "That team scenario requires at least two Nebula members.");
        }
        // Requested bounds are clamped to the current member count. Example: 5 members, request
        // 8..3, type SURVIVAL gives minimum max(1, min(5,8)) = 5 and maximum max(5, min(5,3)) = 5,
        // so the maximum never falls below the minimum.
        int minimum = Math.max(requiredMinimum, Math.min(nebula.members.size(), minimumMembers));
        int maximum = Math.max(minimum, Math.min(nebula.members.size(), maximumMembers));
        // The final argument comes from the host's level clock; tick later compares startsGameTime
        // against the overworld clock to decide when recruiting ends.
        NebulaScenario scenario = new NebulaScenario(UUID.randomUUID(), nebula.id(), host.getUUID(), type,
                difficulty, minimum, maximum, entryCost, NebulaScenario.RewardMode.parse(rawReward),
                npcsAllowed, rules, host.level().getGameTime());
        data.addScenario(scenario);
        nebula.log(System.currentTimeMillis(), host.getUUID(), "scenario_recruiting",
                scenario.type().display() + " / " + scenario.difficulty().display());
        // The host joins straight away and pays the entry cost like anyone else; the return value
        // is ignored, so the scenario stays recruiting even if the host's own join is refused.
        join(host, scenario.id());
        NebulaManager.broadcast(nebula, host.getServer(), Component.literal(
                "Nebula Scenario recruiting: " + scenario.type().display() + " [" +
                        scenario.difficulty().display() + "] — " + minimum + "-" + maximum +
                        " members. Open the Nebula Scenario menu to join.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Quick start with fixed defaults: historical difficulty, no entry cost, contribution-based
     * rewards, NPCs allowed. The maximum is the member count capped at 10 and kept at least 1;
     * create clamps it again anyway.
     */
    public static int createDefault(ServerPlayer host, String rawType) {
        Nebula nebula = NebulaManager.membership(host);
        int maximum = nebula == null ? 1 : Math.min(nebula.members.size(), 10);
        return create(host, rawType, "historical", 1, Math.max(1, maximum), 0L,
                "contribution", true, "none");
    }

    /**
     * Entry is allowed only for members of the owning Nebula while the scenario is RECRUITING. The
     * fullness check runs before the duplicate check, so a participant who is already in a full
     * scenario gets the "full" message instead of the silent success.
     */
    public static int join(ServerPlayer player, UUID id) {
        if (!ScenarioRules.requireEnabled(player)) {
            return 0;
        }
        NebulaScenario scenario = NebulaManager.data(player.getServer()).scenario(id);
        Nebula nebula = NebulaManager.membership(player);
        if (scenario == null || nebula == null || !scenario.nebulaId().equals(nebula.id()) ||
                scenario.state() != NebulaScenario.State.RECRUITING) {
            return NebulaManager.fail(player, "That scenario is not recruiting for your Nebula.");
        }
        if (scenario.participants.size() >= scenario.maximumMembers) {
            return NebulaManager.fail(player, "That scenario is full.");
        }
        if (scenario.participants.contains(player.getUUID())) {
            return 1;
        }
        // Coins are taken before the player is added, so a failed payment leaves the participant
        // list unchanged.
        if (!CoinManager.take(player, scenario.entryCost)) {
            return NebulaManager.fail(player, "You need " + scenario.entryCost + " Coins for the entry cost.");
        }
        scenario.participants.add(player.getUUID());
        // team and contribution are called with their results unused here; any per-player entry
        // they create therefore exists from join time.
        scenario.team(player.getUUID());
        scenario.contribution(player.getUUID());
        // The treasury receives exactly what the player paid; refundEntryCosts later takes that
        // amount back out of the treasury.
        nebula.coins = NebulaManager.safeAdd(nebula.coins, scenario.entryCost);
        NebulaManager.data(player.getServer()).setDirty();
        player.sendSystemMessage(Component.literal("Joined Nebula Scenario " + shortId(scenario.id()) + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Convenience wrapper that resolves the Nebula's current scenario and delegates to join, so
     * all of join's checks still apply.
     */
    public static int joinCurrent(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        NebulaScenario scenario = nebula == null ? null : NebulaManager.data(player.getServer())
                .activeScenario(nebula.id()).orElse(null);
        return scenario == null ? NebulaManager.fail(player, "Your Nebula has no active scenario.")
                : join(player, scenario.id());
    }

    /**
     * Works on a recruiting or active scenario, but only for a holder of START_SCENARIOS. No
     * message is broadcast; only the log records the cancellation.
     */
    public static int cancel(ServerPlayer actor) {
        Nebula nebula = NebulaManager.membership(actor);
        NebulaScenario scenario = nebula == null ? null : NebulaManager.data(actor.getServer())
                .activeScenario(nebula.id()).orElse(null);
        if (scenario == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.START_SCENARIOS)) {
            return NebulaManager.fail(actor, "No manageable Nebula Scenario exists.");
        }
        // The state changes before the refund, so the scenario is already out of play when coins
        // move.
        scenario.state = NebulaScenario.State.CANCELLED;
        refundEntryCosts(actor.getServer(), scenario);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "scenario_cancelled", shortId(scenario.id()));
        NebulaManager.data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Only valid when the reward mode is LEADER_SELECTED. The chosen player must belong to the
     * very same Nebula object and already be a participant; complete falls back to another player
     * if this one is offline at payout.
     */
    public static int selectRecipient(ServerPlayer actor, ServerPlayer target) {
        Nebula nebula = NebulaManager.membership(actor);
        NebulaScenario scenario = nebula == null ? null : NebulaManager.data(actor.getServer())
                .activeScenario(nebula.id()).orElse(null);
        if (scenario == null || scenario.rewardMode != NebulaScenario.RewardMode.LEADER_SELECTED ||
                !nebula.hasPermission(actor.getUUID(), Nebula.Permission.START_SCENARIOS)) {
            return NebulaManager.fail(actor, "No leader-selected Nebula Scenario reward is awaiting configuration.");
        }
        if (NebulaManager.membership(target) != nebula || !scenario.participants.contains(target.getUUID())) {
            return NebulaManager.fail(actor, "The selected recipient must be a participating Nebula member.");
        }
        scenario.selectedRecipient = target.getUUID();
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "scenario_recipient",
                target.getGameProfile().getName());
        NebulaManager.data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Advances to the next RewardMode constant and wraps from the last one to the first, because
     * (last ordinal + 1) % length = 0. Only allowed during recruiting.
     */
    public static int cycleRewardMode(ServerPlayer actor) {
        Nebula nebula = NebulaManager.membership(actor);
        NebulaScenario scenario = nebula == null ? null : NebulaManager.data(actor.getServer())
                .activeScenario(nebula.id()).orElse(null);
        if (scenario == null || scenario.state() != NebulaScenario.State.RECRUITING ||
                !nebula.hasPermission(actor.getUUID(), Nebula.Permission.START_SCENARIOS)) {
            return NebulaManager.fail(actor, "Only an authorized host may change rewards while a scenario is recruiting.");
        }
        NebulaScenario.RewardMode[] values = NebulaScenario.RewardMode.values();
        scenario.rewardMode = values[(scenario.rewardMode.ordinal() + 1) % values.length];
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "scenario_reward_mode", scenario.rewardMode.name());
        NebulaManager.data(actor.getServer()).setDirty();
        actor.sendSystemMessage(Component.literal("Scenario reward mode: " +
                Nebula.pretty(scenario.rewardMode.name()) + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * The new structure is parsed and then teams are reassigned immediately, so existing
     * participants move to the layout the new structure defines.
     */
    public static int setTeamStructure(ServerPlayer actor, String raw) {
        Nebula nebula = NebulaManager.membership(actor);
        NebulaScenario scenario = nebula == null ? null : NebulaManager.data(actor.getServer())
                .activeScenario(nebula.id()).orElse(null);
        if (scenario == null || scenario.state() != NebulaScenario.State.RECRUITING ||
                !nebula.hasPermission(actor.getUUID(), Nebula.Permission.START_SCENARIOS)) {
            return NebulaManager.fail(actor, "Only an authorized host may change teams while a scenario is recruiting.");
        }
        scenario.teamStructure = NebulaScenario.TeamStructure.parse(raw);
        scenario.reassignTeams();
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "scenario_team_structure",
                scenario.teamStructure.name());
        NebulaManager.data(actor.getServer()).setDirty();
        actor.sendSystemMessage(Component.literal("Scenario team structure: " +
                Nebula.pretty(scenario.teamStructure.name()) + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Picks the next TeamStructure constant, with wrap-around, and routes through
     * setTeamStructure, which performs the recruiting-state and permission checks this method
     * skips.
     */
    public static int cycleTeamStructure(ServerPlayer actor) {
        Nebula nebula = NebulaManager.membership(actor);
        NebulaScenario scenario = nebula == null ? null : NebulaManager.data(actor.getServer())
                .activeScenario(nebula.id()).orElse(null);
        if (scenario == null) {
            return NebulaManager.fail(actor, "Your Nebula has no recruiting scenario.");
        }
        NebulaScenario.TeamStructure[] values = NebulaScenario.TeamStructure.values();
        return setTeamStructure(actor, values[(scenario.teamStructure.ordinal() + 1) % values.length].name());
    }

    /**
     * Returns null when the player has no Nebula or the Nebula has no recruiting or active
     * scenario; every record* hook relies on this lookup.
     */
    public static NebulaScenario current(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        return nebula == null ? null : NebulaManager.data(player.getServer())
                .activeScenario(nebula.id()).orElse(null);
    }

    /**
     * One pass over every stored scenario; all per-call amounts below, such as the 20 added to
     * each tick counter and the single step of survival progress, are applied once per invocation.
     */
    public static void tick(MinecraftServer server) {
        NebulaSavedData data = NebulaManager.data(server);
        // While scenarios are disabled server-wide, each recruiting or active scenario is
        // cancelled with refunds and a broadcast, and nothing else advances.
        if (!ScenarioRules.enabled(server)) {
            // Iterates over a copy so that changes to the stored collection during the pass cannot
            // disturb the loop.
            for (NebulaScenario scenario : new ArrayList<>(data.scenarios())) {
                if (scenario.state() != NebulaScenario.State.RECRUITING &&
                        scenario.state() != NebulaScenario.State.ACTIVE) {
                    continue;
                }
                scenario.state = NebulaScenario.State.CANCELLED;
                refundEntryCosts(server, scenario);
                Nebula nebula = data.byId(scenario.nebulaId());
                if (nebula != null) {
                    NebulaManager.broadcast(nebula, server, Component.literal(
                            "Nebula Scenario cancelled because scenarios were disabled.")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            data.setDirty();
            return;
        }
        // The overworld clock is the single time base for start checks, end timers and the action
        // bar.
        long gameTime = server.overworld().getGameTime();
        for (NebulaScenario scenario : new ArrayList<>(data.scenarios())) {
            Nebula nebula = data.byId(scenario.nebulaId());
            // A scenario whose Nebula no longer exists is cancelled without refunds or messages.
            if (nebula == null) {
                scenario.state = NebulaScenario.State.CANCELLED;
                continue;
            }
            if (scenario.state == NebulaScenario.State.RECRUITING) {
                // A recruiting scenario waits until its start time; after that it either starts or
                // is cancelled in the same call.
                if (gameTime < scenario.startsGameTime) {
                    continue;
                }
                // Living NPC incarnations near the Nebula's headquarters count toward the minimum.
                int possibleMembers = onlineParticipants(server, scenario).size() +
                        npcCount(server, nebula, scenario);
                // Example: 2 online participants plus 1 NPC near headquarters give 3; with a
                // minimum of 4 the scenario is cancelled and online payers are refunded.
                if (possibleMembers < scenario.minimumMembers) {
                    scenario.state = NebulaScenario.State.CANCELLED;
                    refundEntryCosts(server, scenario);
                    NebulaManager.broadcast(nebula, server, Component.literal(
                            "Nebula Scenario cancelled: only " + possibleMembers + " of " +
                                    scenario.minimumMembers + " required participants were ready.")
                            .withStyle(ChatFormatting.RED));
                    continue;
                }
                // Start time is reset to the real start, and the end is the start plus the
                // difficulty's duration. Control falls through, so the scenario is processed as
                // ACTIVE in this same call.
                scenario.state = NebulaScenario.State.ACTIVE;
                scenario.startsGameTime = gameTime;
                scenario.endsGameTime = gameTime + scenario.difficulty.durationTicks;
                NebulaManager.broadcast(nebula, server, Component.literal(
                        "Nebula Scenario started: " + scenario.type().display() + ".")
                        .withStyle(ChatFormatting.GOLD));
            }
            if (scenario.state != NebulaScenario.State.ACTIVE) {
                continue;
            }
            List<ServerPlayer> players = onlineParticipants(server, scenario);
            // With nobody eligible online the scenario pauses without progress and fails only once
            // its timer has run out.
            if (players.isEmpty()) {
                if (gameTime >= scenario.endsGameTime) {
                    fail(server, nebula, scenario, "No participants remained online.");
                }
                continue;
            }
            tickContributions(players, scenario);
            displayActionbar(players, scenario, gameTime);
            switch (scenario.type) {
                // Survival and defense advance by one step per call.
                case SURVIVAL, DEFENSE -> scenario.progress += 1.0D;
                case ESCORT -> {
                    // Sums each player's horizontal speed per tick times 20, capped at 12 per
                    // player, with a floor of 0.25 per call. Example: two players each moving 0.3
                    // blocks per tick add 6 + 6 = 12, and a standing group still adds 0.25.
                    double movement = 0.0D;
                    for (ServerPlayer player : players) {
                        movement += Math.min(12.0D, player.getDeltaMovement()
                                .horizontalDistance() * 20.0D);
                    }
                    scenario.progress += Math.max(0.25D, movement);
                }
                case CONQUEST -> {
                    // Counts players inside the headquarters radius of the dimension they stand
                    // in, comparing squared distances; radius 16 means distSqr at most 256. A
                    // dimension without headquarters contributes nobody.
                    long controlled = players.stream().filter(player -> {
                        Nebula.Headquarters hq = nebula.headquarters(Nebula.Dimension
                                .fromKey(player.level().dimension()));
                        return hq != null && player.blockPosition().distSqr(
                                new BlockPos(hq.x(), hq.y(), hq.z())) <=
                                (double) NebulaConfig.headquartersRadius(nebula.level()) *
                                        NebulaConfig.headquartersRadius(nebula.level());
                    }).count();
                    scenario.progress += controlled;
                    // When at least one player holds ground, every online participant gets a
                    // control point, not only the ones inside the radius.
                    for (ServerPlayer player : players) {
                        if (controlled > 0) {
                            scenario.contribution(player.getUUID()).control++;
                        }
                    }
                }
                default -> {
                    // Non-combat objectives advance through their gameplay hooks.
                }
            }
            // Reaching the target always completes. On timeout, defense and survival still count
            // as won because enduring was the goal, while every other type fails.
            if (scenario.progress >= scenario.target) {
                complete(server, nebula, scenario);
            } else if (gameTime >= scenario.endsGameTime) {
                if (scenario.type == NebulaScenario.Type.DEFENSE || scenario.type == NebulaScenario.Type.SURVIVAL) {
                    complete(server, nebula, scenario);
                } else {
                    fail(server, nebula, scenario, "The objective timer expired.");
                }
            }
        }
        // Saved data is marked dirty on every pass, since progress and counters may have changed.
        data.setDirty();
    }

    /**
     * Shows the time left and the progress on each participant's action bar, which the `true` flag
     * selects.
     */
    private static void displayActionbar(List<ServerPlayer> players, NebulaScenario scenario, long gameTime) {
        if (players.isEmpty()) {
            return;
        }
        // Adding 19 before dividing by 20 rounds up to whole seconds: 21 ticks left give 2 s and
        // 20 ticks give 1 s. An overdue timer of up to 19 ticks shows 0.
        long seconds = Math.max(0L, scenario.endsGameTime - gameTime + 19L) / 20L;
        // Minutes and zero-padded seconds, so 125 seconds reads "2:05"; Locale.ROOT keeps the
        // digits stable across server locales.
        String clock = seconds / 60L + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L);
        // Negative progress shows as 0, and the target shows as at least 1.
        String progress = Math.round(Math.max(0.0D, scenario.progress)) + "/" +
                Math.round(Math.max(1.0D, scenario.target));
        Component message = Component.literal("Nebula " + scenario.type().display() + " Scenario • " +
                clock + " • " + progress).withStyle(ChatFormatting.DARK_PURPLE);
        for (ServerPlayer player : players) {
            player.displayClientMessage(message, true);
        }
    }

    /**
     * Adds 20 survival ticks per call to every online participant. Buff time counts when any one
     * of resistance, strength or regeneration is active, and structure-defense time counts while
     * the player stands on a protected plot.
     */
    private static void tickContributions(List<ServerPlayer> players, NebulaScenario scenario) {
        for (ServerPlayer player : players) {
            NebulaScenario.Contribution contribution = scenario.contribution(player.getUUID());
            contribution.survivalTicks += 20L;
            if (player.hasEffect(MobEffects.DAMAGE_RESISTANCE) ||
                    player.hasEffect(MobEffects.DAMAGE_BOOST) ||
                    player.hasEffect(MobEffects.REGENERATION)) {
                contribution.buffTicks += 20L;
            }
            if (NebulaProtectionManager.plotAt(player.level(), player.blockPosition()) != null) {
                contribution.structureDefenseTicks += 20L;
            }
        }
    }

    /**
     * Counts damage only from an active participant. Hits on a participant of the same team, or on
     * any participant in a cooperative structure, are ignored entirely.
     */
    public static void recordDamage(ServerPlayer source, LivingEntity target, double amount) {
        NebulaScenario scenario = current(source);
        if (scenario == null || scenario.state() != NebulaScenario.State.ACTIVE ||
                !scenario.participants.contains(source.getUUID())) {
            return;
        }
        if (target instanceof ServerPlayer targetPlayer && scenario.participants.contains(targetPlayer.getUUID()) &&
                (scenario.teamStructure == NebulaScenario.TeamStructure.COOPERATIVE ||
                        scenario.team(source.getUUID()) == scenario.team(targetPlayer.getUUID()))) {
            return;
        }
        // In rivalry and internal trials the dealt damage itself is the progress, so 7.5 damage to
        // an opponent adds 7.5 to both the contribution and the scenario. In other types damage to
        // any non-teammate target counts for contribution only.
        boolean teamCombat = scenario.type == NebulaScenario.Type.RIVALRY ||
                scenario.type == NebulaScenario.Type.INTERNAL_TRIAL;
        // Team scenarios only count damage dealt to participants of an opposing team.
        if (teamCombat && !(target instanceof ServerPlayer opponent &&
                scenario.participants.contains(opponent.getUUID()) &&
                scenario.team(source.getUUID()) != scenario.team(opponent.getUUID()))) {
            return;
        }
        NebulaScenario.Contribution contribution = scenario.contribution(source.getUUID());
        contribution.damage += amount;
        if (teamCombat) {
            scenario.progress += amount;
        }
    }

    /**
     * Credits healing only to an active participant; it never moves scenario progress.
     */
    public static void recordHealing(ServerPlayer source, double amount) {
        NebulaScenario scenario = current(source);
        if (scenario != null && scenario.state() == NebulaScenario.State.ACTIVE &&
                scenario.participants.contains(source.getUUID())) {
            scenario.contribution(source.getUUID()).healing += amount;
        }
    }

    /**
     * Prevented damage counts toward contribution only, under the same active-participant rule as
     * the other hooks.
     */
    public static void recordPrevented(ServerPlayer source, double amount) {
        NebulaScenario scenario = current(source);
        if (scenario != null && scenario.state() == NebulaScenario.State.ACTIVE &&
                scenario.participants.contains(source.getUUID())) {
            scenario.contribution(source.getUUID()).prevented += amount;
        }
    }

    /**
     * Each revive by an active participant adds one to that player's revive count.
     */
    public static void recordRevive(ServerPlayer source) {
        NebulaScenario scenario = current(source);
        if (scenario != null && scenario.state() == NebulaScenario.State.ACTIVE &&
                scenario.participants.contains(source.getUUID())) {
            scenario.contribution(source.getUUID()).revives++;
        }
    }

    /**
     * Every kill adds to the kill count; only HUNT turns kills into progress, with 5 for a major
     * kill and 1 otherwise.
     */
    public static void recordKill(ServerPlayer source, boolean major) {
        NebulaScenario scenario = current(source);
        if (scenario != null && scenario.state() == NebulaScenario.State.ACTIVE &&
                scenario.participants.contains(source.getUUID())) {
            scenario.contribution(source.getUUID()).kills++;
            if (scenario.type == NebulaScenario.Type.HUNT) {
                scenario.progress += major ? 5.0D : 1.0D;
            }
        }
    }

    /**
     * Story objectives always count for contribution but advance progress only in STORY scenarios.
     */
    public static void recordStoryCompletion(ServerPlayer source) {
        NebulaScenario scenario = current(source);
        if (scenario != null && scenario.state() == NebulaScenario.State.ACTIVE &&
                scenario.participants.contains(source.getUUID())) {
            scenario.contribution(source.getUUID()).objectives++;
            if (scenario.type == NebulaScenario.Type.STORY) {
                scenario.progress += 1.0D;
            }
        }
    }

    /**
     * Drops the player from an active scenario with no refund; a recruiting scenario is left
     * unchanged.
     */
    public static void removeCombatParticipation(ServerPlayer player) {
        NebulaScenario scenario = current(player);
        if (scenario != null && scenario.state() == NebulaScenario.State.ACTIVE) {
            scenario.removeParticipant(player.getUUID());
            NebulaManager.data(player.getServer()).setDirty();
        }
    }

    /**
     * The state and the Nebula's completion count are set first; without any online participant
     * the outcome is handed to fail and no coins are paid.
     */
    private static void complete(MinecraftServer server, Nebula nebula, NebulaScenario scenario) {
        scenario.state = NebulaScenario.State.COMPLETED;
        nebula.completedScenarios++;
        long pool = scenario.difficulty.coinPool;
        long treasury = 0L;
        List<ServerPlayer> players = onlineParticipants(server, scenario);
        if (players.isEmpty()) {
            fail(server, nebula, scenario, "No eligible recipient remained.");
            return;
        }
        switch (scenario.rewardMode) {
            // Integer halving puts the odd coin with the players: a pool of 1001 gives 500 to the
            // treasury and 501 to share.
            case TREASURY_FIRST -> {
                treasury = pool / 2L;
                distributeEqual(players, nebula, pool - treasury);
            }
            case PERSONAL_PLUS_NEBULA -> {
                // One fifth goes to the treasury, rounded down: a pool of 1001 gives 200 to the
                // treasury and 801 to the players.
                treasury = pool / 5L;
                distributeEqual(players, nebula, pool - treasury);
            }
            case LEADER_SELECTED -> {
                // The chosen player receives the whole pool only while online and still a
                // participant; otherwise it goes to the first online participant in participant
                // order.
                ServerPlayer selected = scenario.selectedRecipient == null ? null :
                        server.getPlayerList().getPlayer(scenario.selectedRecipient);
                if (selected != null && scenario.participants.contains(selected.getUUID())) {
                    payScenarioCoins(selected, nebula, pool);
                } else {
                    payScenarioCoins(players.getFirst(), nebula, pool);
                }
            }
            case EQUAL -> distributeEqual(players, nebula, pool);
            case CONTRIBUTION -> distributeByContribution(players, nebula, scenario, pool);
            default -> {
            }
        }
        // treasury stays 0 for the modes that do not reserve a share, so this adds nothing for
        // them.
        nebula.coins = NebulaManager.safeAdd(nebula.coins, treasury);
        nebula.storyAuthority = NebulaManager.safeAdd(nebula.storyAuthority,
                10L * scenario.difficulty.power);
        // Prestige scales with difficulty power; power 3 gives 7,500 prestige and 30 story
        // authority.
        long prestige = 2_500L * scenario.difficulty.power;
        NebulaManager.addPrestige(server, nebula, prestige, false, "Nebula Scenario victory");
        NebulaManager.recordTaskEvent(server, nebula, NebulaTasks.Event.SCENARIO, 1.0);
        NebulaManager.recordStoryTrigger(server, nebula, NebulaStories.Trigger.SCENARIOS, 1);
        nebula.log(System.currentTimeMillis(), scenario.host, "scenario_completed",
                scenario.type().display() + " / " + scenario.difficulty().display());
        // Per-player credits and result screens go only to participants online at completion. The
        // result line shows the full pool, not the player's own share.
        for (ServerPlayer player : players) {
            Nebula.Member member = nebula.member(player.getUUID());
            if (member != null) {
                member.scenarios++;
            }
            NebulaManager.recordPersonalScenarioCompletion(player);
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, player)
                    .related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                            "nebula_scenario/" + scenario.type().name().toLowerCase(Locale.ROOT)))
                    .grade(scenario.difficulty.name())
                    .unique(scenario.id().toString())
                    .flag("nebula_scenario", true)
                    .value(scenario.difficulty.power)
                    .build());
            ScenarioTensuraMenus.queueResult(player, true,
                    "Nebula Scenario — " + scenario.type().display(),
                    scenario.difficulty().display(), scenario.type().display(),
                    "Contribution score: " + Math.round(scenario.contribution(player.getUUID()).score()),
                    pool + " distributed Coins • " + prestige + " Nebula Prestige",
                    "None");
        }
    }

    /**
     * Marks the scenario FAILED without refunding entry costs and queues a defeat screen for
     * online participants, with the reason as its last line.
     */
    private static void fail(MinecraftServer server, Nebula nebula, NebulaScenario scenario, String reason) {
        scenario.state = NebulaScenario.State.FAILED;
        nebula.log(System.currentTimeMillis(), scenario.host, "scenario_failed", reason);
        for (ServerPlayer player : onlineParticipants(server, scenario)) {
            ScenarioTensuraMenus.queueResult(player, false,
                    "Nebula Scenario — " + scenario.type().display(),
                    scenario.difficulty().display(), scenario.type().display(),
                    "Contribution score: " + Math.round(scenario.contribution(player.getUUID()).score()),
                    scenario.difficulty().coinPool + " Coin pool", reason);
        }
    }

    /**
     * Splits the pool so the shares sum exactly to it: 10 coins among 3 players gives 4, 3 and 3,
     * with the remainder going to the earliest players in the list.
     */
    private static void distributeEqual(List<ServerPlayer> players, Nebula nebula, long pool) {
        if (players.isEmpty() || pool <= 0L) {
            return;
        }
        long share = pool / players.size();
        long remainder = pool % players.size();
        for (int index = 0; index < players.size(); index++) {
            payScenarioCoins(players.get(index), nebula, share + (index < remainder ? 1L : 0L));
        }
    }

    /**
     * Pays each player the floor of their share of the summed scores, and the last player gets
     * whatever is left so nothing is lost to rounding. Example: pool 100 with equal scores gives
     * 33, 33 and 34. A zero total falls back to an equal split.
     */
    private static void distributeByContribution(List<ServerPlayer> players, Nebula nebula,
                                                 NebulaScenario scenario, long pool) {
        double total = players.stream().mapToDouble(player ->
                scenario.contribution(player.getUUID()).score()).sum();
        if (total <= 0.0D) {
            distributeEqual(players, nebula, pool);
            return;
        }
        long distributed = 0L;
        for (int index = 0; index < players.size(); index++) {
            ServerPlayer player = players.get(index);
            // The min against the remaining pool stops floating-point rounding from paying out
            // more than the pool.
            long amount = index == players.size() - 1 ? pool - distributed :
                    Math.min(pool - distributed, Math.max(0L,
                            (long) Math.floor(pool * scenario.contribution(player.getUUID()).score() / total)));
            distributed += amount;
            payScenarioCoins(player, nebula, amount);
        }
    }

    /**
     * Skips a null player, a null Nebula and non-positive amounts. A member's
     * scenarioRewardPercent goes to the treasury as a recorded donation: 250 coins at 10% puts 25
     * in the treasury and gives the player 225. A non-member keeps everything.
     */
    private static void payScenarioCoins(ServerPlayer player, Nebula nebula, long amount) {
        if (player == null || nebula == null || amount <= 0L) {
            return;
        }
        Nebula.Member member = nebula.member(player.getUUID());
        long nebulaShare = member == null ? 0L : amount * member.scenarioRewardPercent / 100L;
        if (nebulaShare > 0L) {
            nebula.coins = NebulaManager.safeAdd(nebula.coins, nebulaShare);
            member.coinsDonated = NebulaManager.safeAdd(member.coinsDonated, nebulaShare);
            NebulaManager.recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.COINS_DONATED, nebulaShare);
        }
        CoinManager.add(player, amount - nebulaShare);
    }

    /**
     * Refunds only participants who are online now; offline payers receive nothing here. The
     * treasury loses the entry cost times the number refunded, floored at zero.
     */
    private static void refundEntryCosts(MinecraftServer server, NebulaScenario scenario) {
        if (scenario.entryCost <= 0L) {
            return;
        }
        long refunded = 0L;
        for (UUID id : scenario.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                CoinManager.add(player, scenario.entryCost);
                refunded++;
            }
        }
        Nebula nebula = NebulaManager.data(server).byId(scenario.nebulaId());
        if (nebula != null) {
            nebula.coins = Math.max(0L, nebula.coins -
                    scenario.entryCost * refunded);
        }
    }

    /**
     * Eligible means online, alive and not spectating. The order follows the participant
     * collection, and reward splits and the leader fallback rely on that order.
     */
    private static List<ServerPlayer> onlineParticipants(MinecraftServer server, NebulaScenario scenario) {
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID id : scenario.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && player.isAlive() && !player.isSpectator()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Counts living NPC incarnations in a 64-by-64 column spanning the full build height around
     * each headquarters. The total across all dimensions is capped at 4, so NPCs can never fill
     * more than four places toward the minimum.
     */
    private static int npcCount(MinecraftServer server, Nebula nebula, NebulaScenario scenario) {
        if (!scenario.npcIncarnationsAllowed) {
            return 0;
        }
        int count = 0;
        for (Nebula.Headquarters headquarters : nebula.headquarters.values()) {
            ServerLevel level = server.getLevel(headquarters.dimension().key());
            if (level == null) {
                continue;
            }
            AABB area = new AABB(headquarters.x() - 32D, level.getMinBuildHeight(), headquarters.z() - 32D,
                    headquarters.x() + 32D, level.getMaxBuildHeight(), headquarters.z() + 32D);
            count += level.getEntitiesOfClass(
                    NpcIncarnationEntity.class, area,
                    LivingEntity::isAlive).size();
        }
        return Math.min(4, count);
    }

    /**
     * First eight characters of the UUID string, the first hyphen-delimited group, used in chat
     * and log messages; null gives "none".
     */
    public static String shortId(UUID id) {
        return id == null ? "none" : id.toString().substring(0, 8);
    }
}
