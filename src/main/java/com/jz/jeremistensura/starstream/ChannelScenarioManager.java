/*
 * Runs Dokkaebi channel scenarios: a hosting player, or an NPC Dokkaebi, enrolls the online player
 * Incarnations whose channel owner it is. Each member gets a separate copy of one generated
 * scenario, and all copies share a run id. NPC Incarnations are bound to the same run, and boss
 * runs first move the party beside the host. Completion and failure hooks pay channel coins and
 * credit the sponsor's activity and feed. coinReward fixes each copy's coin pool at enrollment;
 * onCompleted later splits or boosts that pool. Methods return 1 or 0 as success results.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ChannelScenarioManager {
    private ChannelScenarioManager() {
    }

    /**
     * Checks run in a fixed order before anything is changed: rules enabled, host streaming, a
     * known grade, and a grade level within the host's Dokkaebi limit. Any failure reports to the
     * host and returns 0.
     */
    public static int start(ServerPlayer owner, String rawGrade, String rawSelection) {
        if (!ScenarioRules.requireEnabled(owner)) return 0;
        if (owner == null || !StarStreamManager.isStreaming(owner)) return fail(owner, "Start streaming before hosting a channel scenario.");
        Scenario.Difficulty grade = HostingConfig.difficulty(rawGrade).orElse(null);
        if (grade == null) return fail(owner, "Unknown scenario grade: " + rawGrade);
        if (grade.level > DokkaebiRace.maximumScenarioGrade(owner)) return fail(owner, "Your Dokkaebi evolution rank cannot host " + grade.display() + ".");

        List<ServerPlayer> players = new ArrayList<>();
        // The Incarnation lists are filtered again here, keeping only offline-excluded entries
        // whose recorded channel owner is still this host.
        for (UUID id : StarStreamManager.incarnations(owner)) {
            ServerPlayer member = owner.getServer().getPlayerList().getPlayer(id);
            if (member != null && owner.getUUID().equals(StarStreamManager.channelOwner(member))) players.add(member);
        }
        List<NpcIncarnationEntity> npcs = new ArrayList<>();
        for (UUID id : StarStreamManager.npcIncarnations(owner)) {
            NpcIncarnationEntity npc = StarStreamManager.findNpcIncarnation(owner.getServer(), id);
            if (npc != null && owner.getUUID().equals(StarStreamManager.npcChannelOwner(npc))) npcs.add(npc);
        }
        if (players.isEmpty() && npcs.isEmpty()) return fail(owner, "This channel has no available Incarnations.");
        /* Channel enrollment is all-or-nothing: otherwise a player with no free
           slot would be stranded while the rest of the channel accepted the run. */
        for (ServerPlayer member : players) {
            if (ScenarioManager.activeCount(member) >= ScenarioManager.activeLimit(member)) {
                return fail(owner, member.getGameProfile().getName() + " has no free scenario slot; nobody was enrolled.");
            }
        }

        // participants counts both player and NPC Incarnations, so it is the divisor base later
        // used for boss reward splits.
        UUID run = UUID.randomUUID();
        int participants = players.size() + npcs.size();
        int started = 0;
        String visibleType = rawSelection == null || rawSelection.isBlank() ? "random" : rawSelection;
        // One template is generated for the first player. When only NPCs are enrolled there is no
        // template, and the player loop below has nothing to run.
        Scenario template = players.isEmpty() ? null : HostingConfig.createDokkaebiScenario(owner, players.getFirst(), rawGrade, rawSelection);
        if (template == null && !players.isEmpty()) return fail(owner, "The channel scenario template could not be generated.");
        boolean bossScenario = template != null && isBossScenario(template);
        if (bossScenario) teleportSafely(owner.serverLevel(), owner, players);

        /* A boss is one encounter for the whole party, so every later participant
           tracks the boss chosen for the first one that started. */
        String sharedTracked = "";
        java.util.UUID sharedEntity = null;
        double sharedAmount = 0;
        for (ServerPlayer member : players) {
            // The save/load round trip gives each member a separate Scenario, so per-member
            // changes such as the shared boss fields never touch the template.
            Scenario scenario = Scenario.load(template.save());
            scenario.channelScenario = true;
            scenario.channelRun = run;
            scenario.channelParticipantCount = participants;
            // The coin pool is computed from the copied scenario's type, objective and difficulty,
            // so every member of a run gets the same pool.
            scenario.channelCoinReward = coinReward(scenario);
            scenario.customTitle = "Channel " + scenario.customTitle;
            if (!sharedTracked.isBlank()) {
                scenario.trackedEntities = sharedTracked;
                scenario.trackedEntity = sharedEntity;
                scenario.amount = sharedAmount;
            }
            // started adds up the values returned by the start call. A later check treats zero as
            // a failure only when there were player members.
            started += ScenarioManager.startDokkaebiConfigured(owner, member, scenario);
            Scenario startedScenario = ScenarioManager.channelScenario(member, run);
            if (startedScenario != null && sharedTracked.isBlank() && isBossScenario(startedScenario)) {
                sharedTracked = startedScenario.trackedEntities;
                sharedEntity = startedScenario.trackedEntity;
                sharedAmount = startedScenario.amount;
            }
        }
        // NPC Incarnations use the world scenario grade scale, where the two lowest grades, F and
        // E, both map to F.
        WorldScenarioManager.Grade npcGrade = switch (grade) {
            case F, E -> WorldScenarioManager.Grade.F;
            case D -> WorldScenarioManager.Grade.D;
            case C -> WorldScenarioManager.Grade.C;
            case B -> WorldScenarioManager.Grade.B;
            case A -> WorldScenarioManager.Grade.A;
            case S -> WorldScenarioManager.Grade.S;
            case HISTORICAL -> WorldScenarioManager.Grade.HISTORICAL;
            case NARRATIVE -> WorldScenarioManager.Grade.NARRATIVE;
            case MYTHICAL -> WorldScenarioManager.Grade.MYTHICAL;
        };
        for (NpcIncarnationEntity npc : npcs) {
            // NPCs take the run id with a personal scope rather than a scenario copy, so they are
            // tied to the run without appearing in the player loop.
            npc.bindToScenario(npcGrade, NpcIncarnationData.ScenarioScope.PERSONAL, run);
        }
        if (started == 0 && !players.isEmpty()) return fail(owner, "The channel scenario could not start for any online player Incarnation.");

        StarStreamWorldData data = StarStreamWorldData.get(owner.getServer());
        // Activity grows with grade: a grade of level 3 adds 12 + 3 × 2 = 18.
        data.addActivity(owner.getUUID(), 12.0 + grade.level * 2.0, owner.level().getGameTime());
        data.addFeed(owner.getUUID(), "Hosted " + grade.display() + " — " + pretty(visibleType) + " for " + participants + " Incarnation" + (participants == 1 ? "" : "s") + ".");
        owner.sendSystemMessage(Component.literal("Channel scenario started: " + grade.display() + " — " + pretty(visibleType) + ". " + participants + " Incarnation" + (participants == 1 ? " was" : "s were") + " enrolled automatically.").withStyle(ChatFormatting.AQUA));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_HOSTED, owner)
                .grade(grade.name())
                .related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "channel/" + run))
                .build());
        return 1;
    }

    /**
     * This is the NPC host's version of start. There is no streaming, grade limit or NPC
     * Incarnation step, and members are every online player whose channel owner is this NPC's
     * UUID. If one member lacks a free slot, that member is told and nobody is enrolled.
     */
    public static int startNpc(NpcDokkaebiEntity owner) {
        if (owner == null || owner.getServer() == null || !ScenarioRules.enabled(owner.getServer())) return 0;
        List<ServerPlayer> players = owner.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> owner.getUUID().equals(StarStreamManager.channelOwner(player)))
                .toList();
        if (players.isEmpty()) return 0;
        for (ServerPlayer member : players) {
            if (ScenarioManager.activeCount(member) >= ScenarioManager.activeLimit(member)) {
                return fail(member, "A channel member has no free scenario slot.");
            }
        }
        // The grade is the Difficulty constant at a random index from 0 to A.level inclusive.
        Scenario.Difficulty grade = Scenario.Difficulty.values()[owner.getRandom().nextInt(Scenario.Difficulty.A.level + 1)];
        Scenario template = HostingConfig.createDokkaebiScenario(players.getFirst(), players.getFirst(), grade.name(), "random");
        if (template == null) return 0;
        UUID run = UUID.randomUUID();
        boolean bossScenario = isBossScenario(template);
        if (bossScenario) teleportSafely((ServerLevel) owner.level(), owner, players);
        int started = 0;
        String sharedTracked = "";
        java.util.UUID sharedEntity = null;
        double sharedAmount = 0;
        for (ServerPlayer member : players) {
            Scenario scenario = Scenario.load(template.save());
            scenario.channelScenario = true;
            scenario.channelRun = run;
            // Only players count as participants here, because this path enrolls no NPC
            // Incarnations.
            scenario.channelParticipantCount = players.size();
            scenario.channelCoinReward = coinReward(scenario);
            scenario.customTitle = "Channel " + scenario.customTitle;
            if (!sharedTracked.isBlank()) {
                scenario.trackedEntities = sharedTracked;
                scenario.trackedEntity = sharedEntity;
                scenario.amount = sharedAmount;
            }
            started += ScenarioManager.startNpcDokkaebiConfigured(owner.getUUID(), owner.dokkaebiName(), member, scenario);
            Scenario startedScenario = ScenarioManager.channelScenario(member, run);
            if (startedScenario != null && sharedTracked.isBlank() && isBossScenario(startedScenario)) {
                sharedTracked = startedScenario.trackedEntities;
                sharedEntity = startedScenario.trackedEntity;
                sharedAmount = startedScenario.amount;
            }
        }
        if (started > 0) {
            for (ServerPlayer member : players) {
                member.sendSystemMessage(Component.literal(owner.dokkaebiName() + " started a random channel scenario for all members.").withStyle(ChatFormatting.AQUA));
            }
        }
        // Members are told only when at least one scenario started. The result is 1 in that case
        // and 0 otherwise.
        return started > 0 ? 1 : 0;
    }

    /**
     * Starting a bounty needs a streaming host and a different online target who is not in the
     * host's channel. Every NPC Incarnation listed for the host that can still be found is passed
     * along as an attacker. A false result from BountyScenarioManager is reported as an existing
     * bounty.
     */
    public static int startBounty(ServerPlayer owner, ServerPlayer target) {
        if (!ScenarioRules.requireEnabled(owner)) return 0;
        if (owner == null || target == null || owner == target || !StarStreamManager.isStreaming(owner)) {
            return fail(owner, "Choose an online player outside your channel for the bounty.");
        }
        if (owner.getUUID().equals(StarStreamManager.channelOwner(target))) return fail(owner, "You cannot place a channel bounty on your own Incarnation.");
        List<NpcIncarnationEntity> attackers = new ArrayList<>();
        for (UUID id : StarStreamManager.npcIncarnations(owner)) {
            NpcIncarnationEntity npc = StarStreamManager.findNpcIncarnation(owner.getServer(), id);
            if (npc != null) attackers.add(npc);
        }
        if (!BountyScenarioManager.start(owner.getUUID(), owner.getGameProfile().getName(), target, attackers)) {
            return fail(owner, "That player already has an active bounty.");
        }
        return 1;
    }

    /**
     * Only channel copies with a positive coin pool pay out. Boss runs are split by damage share,
     * and other runs may get a first-completion bonus. The final amount is added to the
     * Incarnation's coins and, when there is a sponsor, to the sponsor's feed.
     */
    public static void onCompleted(ServerPlayer incarnation, Scenario scenario) {
        if (incarnation == null || scenario == null || !scenario.channelScenario || scenario.channelCoinReward <= 0) return;
        long coins = scenario.channelCoinReward;
        boolean boss = isBossScenario(scenario);
        if (boss && scenario.channelRun != null && incarnation.getServer() != null) {
            double totalDamage = 0;
            // Damage is summed over currently online players only, so recorded damage from offline
            // members is left out of the total.
            for (ServerPlayer member : incarnation.getServer().getPlayerList().getPlayers()) {
                totalDamage += ScenarioManager.channelBossDamage(member, scenario.channelRun);
            }
            /* Boss runs split the whole channel pool by each member's share of
               the recorded damage; with no recorded damage it is split evenly. */
            int rewardParticipants = Math.max(1, scenario.channelParticipantCount);
            // Example: a pool of 10,000, 3 participants, and this member's 60 of 200 total damage
            // gives round(10,000 × 3 × 60 / 200) = 9,000 coins.
            coins = totalDamage <= 0
                    ? Math.max(1L, scenario.channelCoinReward)
                    : Math.max(0L, Math.round((double) scenario.channelCoinReward * rewardParticipants * scenario.channelBossDamage / totalDamage));
        }
        // The bonus needs a non-boss run with more than one participant, and it applies only when
        // claimFirstCompletion returns true for this run.
        boolean first = !boss && scenario.channelParticipantCount > 1 && scenario.channelRun != null
                && StarStreamWorldData.get(incarnation.getServer()).claimFirstCompletion(scenario.channelRun);
        // A 5% raise: 10,000 becomes 10,500.
        if (first) coins = Math.max(coins, Math.round(coins * 1.05));
        CoinManager.add(incarnation, coins);
        incarnation.sendSystemMessage(Component.literal("Channel scenario reward: " + coins + " Coins"
                + (boss ? " (" + Math.round(scenario.channelBossDamage) + " boss damage)" : first ? " (first-contributor +5%)" : "") + ".").withStyle(ChatFormatting.GOLD));
        if (scenario.sponsor != null) {
            StarStreamWorldData data = StarStreamWorldData.get(incarnation.getServer());
            // The sponsor gains 8 plus the difficulty level in activity, compared with a flat 2.0
            // for a failure in onFailed.
            data.addActivity(scenario.sponsor, 8.0 + scenario.difficulty.level, incarnation.level().getGameTime());
            data.addFeed(scenario.sponsor, incarnation.getGameProfile().getName() + " completed " + scenario.difficulty.display() + " for " + coins + " Coins.");
        }
    }

    /**
     * Failures pay nothing. A channel copy with a sponsor only adds a small activity credit and a
     * feed line for that sponsor.
     */
    public static void onFailed(ServerPlayer incarnation, Scenario scenario) {
        if (incarnation == null || scenario == null || !scenario.channelScenario || scenario.sponsor == null) return;
        StarStreamWorldData data = StarStreamWorldData.get(incarnation.getServer());
        data.addActivity(scenario.sponsor, 2.0, incarnation.level().getGameTime());
        data.addFeed(scenario.sponsor, incarnation.getGameProfile().getName() + " failed " + scenario.difficulty.display() + ".");
    }

    /**
     * The pool is a base amount by difficulty level times a type multiplier, rounded and clamped
     * to 100–1,000,000. Example: level 3 PROTECTION gives 10,000 × 1.1 = 11,000, and level 9 boss
     * ELIMINATION gives 800,000 × 1.25 = 1,000,000, exactly the cap. A null scenario returns 0.
     */
    public static long coinReward(Scenario scenario) {
        if (scenario == null) return 0;
        long[] gradeBase = {1_000, 2_500, 5_000, 10_000, 25_000, 60_000, 125_000, 250_000, 500_000, 800_000};
        double multiplier = switch (scenario.type) {
            case COLLECTION -> 0.8;
            case EXPLORATION -> 0.75;
            case SURVIVAL -> 0.9;
            case GROWTH -> 0.85;
            case PROTECTION -> 1.1;
            case SKILL_TRIAL -> 1.0;
            case DUEL, ASSASSINATION -> 1.15;
            // This test matches any objective containing "boss", which is wider than the two exact
            // objectives accepted by isBossScenario.
            case ELIMINATION -> scenario.objective != null && scenario.objective.contains("boss") ? 1.25 : 1.0;
        };
        // The level is clamped to 0–9 before indexing, so out-of-range levels use the lowest or
        // highest base.
        return Math.min(1_000_000L, Math.max(100L, Math.round(gradeBase[Math.max(0, Math.min(gradeBase.length - 1, scenario.difficulty.level))] * multiplier)));
    }

    /**
     * A scenario counts as a boss run only when it is ELIMINATION and its objective is exactly
     * "bosses" or "scenario_boss".
     */
    private static boolean isBossScenario(Scenario scenario) {
        return scenario != null && scenario.type == Scenario.Type.ELIMINATION
                && ("bosses".equals(scenario.objective) || "scenario_boss".equals(scenario.objective));
    }

    /* Spreads the players around the Dokkaebi, each onto the highest open,
       dry spot found near it. */
    private static void teleportSafely(ServerLevel level, net.minecraft.world.entity.Entity dokkaebi, List<ServerPlayer> players) {
        if (level == null || dokkaebi == null) return;
        BlockPos center = dokkaebi.blockPosition();
        // The list index is the search seed, so each player gets a different candidate sequence.
        // Two players can still end up on the same block.
        for (int index = 0; index < players.size(); index++) {
            ServerPlayer player = players.get(index);
            BlockPos safe = highestSafe(level, center, index);
            // The empty relative-movement set makes the coordinates absolute, and adding 0.5
            // centres the player on the block while keeping their facing.
            player.teleportTo(level, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, java.util.Set.of(),
                    player.getYRot(), player.getXRot());
        }
    }

    /**
     * The search tries 96 points around the centre and keeps the highest one with a solid block
     * below, air at feet and head, and no fluid at the feet. Radius runs 2–20 and the angle steps
     * by golden-ratio fractions of a turn. Example: seed 0, attempt 0 gives radius 2 at angle 0,
     * which is (centre x + 2, centre z).
     */
    private static BlockPos highestSafe(ServerLevel level, BlockPos center, int seed) {
        BlockPos best = null;
        for (int attempt = 0; attempt < 96; attempt++) {
            int radius = 2 + Math.floorMod(seed * 7 + attempt * 11, 19);
            double angle = (seed * 1.61803398875 + attempt * 0.61803398875) * Math.PI * 2;
            int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z);
            if (level.getBlockState(feet.below()).blocksMotion()
                    && level.getBlockState(feet).isAir()
                    && level.getBlockState(feet.above()).isAir()
                    && level.getFluidState(feet).isEmpty()
                    && (best == null || feet.getY() > best.getY())) {
                best = feet;
            }
        }
        if (best != null) return best;
        // If no point passes, the fallback is the heightmap top at the centre column, and that
        // spot is not checked.
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX(), center.getZ());
        return new BlockPos(center.getX(), y, center.getZ());
    }

    /**
     * Dashes and underscores split words, and each word is capitalised. Example: "boss-hunt"
     * becomes "Boss Hunt" and "COLLECTION" becomes "Collection". Null or blank input becomes
     * "Random".
     */
    private static String pretty(String raw) {
        if (raw == null || raw.isBlank()) return "Random";
        StringBuilder out = new StringBuilder();
        for (String word : raw.replace('-', '_').split("_")) {
            if (word.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /**
     * The message goes to the action bar in red, and the method returns 0 so callers can return it
     * directly as a failure result.
     */
    private static int fail(ServerPlayer player, String message) {
        if (player != null) player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        return 0;
    }
}
