/*
 * Runs NPC incarnations on the server: it spawns them for global, regional and wandering use,
 * keeps per-server, per-dimension sets of the UUIDs of incarnations and of their elemental
 * summons, and every 20 game ticks re-targets them, ages out wanderers and may add a wandering one
 * near an overworld player. Both spawn paths register the new entity through track, and entities
 * loaded from saves must come back through trackLoadedEntity, because the tick loop, the spawn
 * caps and cleanupScenario only see what is in those UUID sets. Target choice depends on scenario
 * membership and personality, while performClassAction, invoked per NPC, fires one class skill and
 * a class-specific effect. cleanupScenario discards the loaded, tracked NPCs and summons tied to
 * one scenario id.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; all mutable state sits in weak maps keyed by MinecraftServer, so entries for
 * a server that is no longer referenced can be collected.
 */
public final class NpcIncarnationManager {

    /**
     * Regional joins happen when nextDouble() is below 0.90, so about nine regional scenarios in
     * ten receive incarnations.
     */
    private static final double LOCAL_SCENARIO_JOIN_CHANCE = 0.90D;
    /**
     * Checked with >=, so a single non-exempt incarnation within 96 blocks of the chosen player is
     * enough to skip a wandering spawn.
     */
    private static final int MAX_GENERAL_NEAR_PLAYER = 1;
    /**
     * Compared against countAll, which spans every level and leaves out spawner-exempt presets.
     */
    private static final int MAX_WORLD_GENERAL = 8;
    /**
     * The next wandering attempt is scheduled 240 plus 0..240 seconds ahead, i.e. 4800 to 9600
     * game ticks at 20 ticks per second.
     */
    private static final int GENERAL_MIN_INTERVAL_SECONDS = 240;
    private static final int GENERAL_INTERVAL_VARIANCE_SECONDS = 240;
    /**
     * The spawn goes ahead when nextDouble() is at most 0.5.
     */
    private static final double GENERAL_SPAWN_CHANCE = 0.50D;
    /**
     * 12,000 ticks is ten minutes at 20 ticks per second; past this age a wanderer is removed once
     * no non-spectator player is within 96 blocks.
     */
    private static final long WANDERING_SOFT_DESPAWN_TICKS = 12_000L;
    /**
     * 36,000 ticks is thirty minutes; past this age a wanderer is removed whether or not players
     * are near.
     */
    private static final long WANDERING_HARD_DESPAWN_TICKS = 36_000L;
    /**
     * Persistent-data key holding the game time at which a wanderer (no scenario id) was spawned;
     * a missing or zero value is treated as unset.
     */
    private static final String TAG_WANDERING_SPAWN_TICK = "JeremisNpcIncarnationWanderSpawnTick";
    /**
     * Last game time seen per server, so repeated tick calls within one game tick do the work
     * once.
     */
    private static final Map<MinecraftServer, Long> LAST_TICK = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game time of the next wandering-spawn attempt per server, filled lazily on the first
     * eligible tick.
     */
    private static final Map<MinecraftServer, Long> NEXT_GENERAL_SPAWN = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Server to dimension to incarnation UUIDs; only the outer map is synchronized, the inner maps
     * and sets are plain HashMap and HashSet filled by trackedIds.
     */
    private static final Map<MinecraftServer, Map<ResourceKey<Level>, Set<UUID>>> TRACKED_INCARNATIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Same layout as the incarnation registry, holding UUIDs of living entities flagged
     * JeremisNpcIncarnationSummon.
     */
    private static final Map<MinecraftServer, Map<ResourceKey<Level>, Set<UUID>>> TRACKED_SUMMONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Order matches the cases in spawnGreaterElemental, so an index picks both the entity type and
     * the display name; its length also bounds the summoner's progression.
     */
    private static final String[] GREATER_ELEMENTALS = {"Akash", "Ifrit", "Sylphide", "Undine", "War Gnome"};

    /**
     * Private so the class is never instantiated.
     */
    private NpcIncarnationManager() {
    }

    /**
     * Spawns 4 to 7 incarnations on widening rings, the i-th at 7+3i to 12+4i blocks from the
     * centre (i=0: 7..12, i=6: 25..36), and broadcasts one message if any were added.
     */
    public static List<NpcIncarnationEntity> spawnForGlobalScenario(
            MinecraftServer server,
            UUID scenarioId,
            WorldScenarioManager.Grade grade,
            ServerLevel level,
            BlockPos center
    ) {
        // canJoinScenario decides which grades may take incarnations at all; a refused grade
        // returns an empty immutable list.
        if (!FeatureConfig.npcIncarnationsEnabled() || server == null || level == null || center == null || !NpcIncarnationData.canJoinScenario(grade)) {
            return List.of();
        }

        RandomSource random = level.getRandom();
        // nextInt(4) yields 0..3, so the count is 4..7 inclusive.
        int amount = 4 + random.nextInt(4);
        List<NpcIncarnationEntity> spawned = new ArrayList<>();
        for (int i = 0; i < amount; i++) {
            BlockPos pos = around(level, center, 7 + i * 3, 12 + i * 4);
            // Each spawn can still return null (dimension, creation or add failure), so the
            // broadcast count reflects only the NPCs actually added.
            NpcIncarnationEntity npc = spawn(level, pos, grade, NpcIncarnationData.ScenarioScope.GLOBAL, scenarioId);
            if (npc != null) {
                spawned.add(npc);
            }
        }
        if (!spawned.isEmpty()) {
            server.getPlayerList().broadcastSystemMessage(Component.literal(spawned.size() + " NPC Incarnation"
                            + (spawned.size() == 1 ? " has" : "s have") + " joined the Global Scenario.")
                    .withStyle(ChatFormatting.DARK_AQUA), false);
        }
        return spawned;
    }

    /**
     * Spawns two regional incarnations at 14..24 and 24..36 blocks, but only the first is
     * returned; the Optional is empty if that first one failed even when the second succeeded.
     */
    public static Optional<NpcIncarnationEntity> maybeSpawnForRegionalScenario(
            ServerLevel level,
            UUID scenarioId,
            WorldScenarioManager.Grade grade,
            BlockPos center
    ) {
        // The random roll is evaluated last, so it is only consumed when every other gate passes.
        if (!FeatureConfig.npcIncarnationsEnabled() || level == null || center == null || !NpcIncarnationData.canJoinScenario(grade)
                || level.getRandom().nextDouble() >= LOCAL_SCENARIO_JOIN_CHANCE) {
            return Optional.empty();
        }
        NpcIncarnationEntity first = spawn(level, around(level, center, 14, 24), grade, NpcIncarnationData.ScenarioScope.REGIONAL, scenarioId);
        spawn(level, around(level, center, 24, 36), grade, NpcIncarnationData.ScenarioScope.REGIONAL, scenarioId);
        return Optional.ofNullable(first);
    }

    /**
     * Core spawn path shared by the scenario and wandering spawners: checks config, dimension and
     * grade, creates the entity, positions it, marks it persistent or stamps its wander time, adds
     * it to the level and tracks it; any refusal returns null.
     */
    public static NpcIncarnationEntity spawn(
            ServerLevel level,
            BlockPos pos,
            WorldScenarioManager.Grade grade,
            NpcIncarnationData.ScenarioScope scope,
            UUID scenarioId
    ) {
        if (!FeatureConfig.npcIncarnationsEnabled() || level == null || pos == null) {
            return null;
        }
        if (!allowsScenarioDimension(level, scope, scenarioId)) {
            return null;
        }
        // The grade gate applies only to non-personal scopes tied to a scenario; personal
        // incarnations and wanderers with no scenario id skip it.
        if (scope != NpcIncarnationData.ScenarioScope.PERSONAL && scenarioId != null && !NpcIncarnationData.canJoinScenario(grade)) {
            return null;
        }
        NpcIncarnationEntity npc = NpcIncarnationEntity.createForScenario(level, grade, scope, scenarioId);
        if (npc == null) {
            return null;
        }
        // Centres the NPC in the block column and gives it a random yaw in 0..360 degrees.
        npc.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        // Scenario members are kept persistent and left to cleanupScenario, while wanderers get
        // their spawn time stamped so shouldDespawnWandering can age them out.
        if (scenarioId != null) {
            npc.setPersistenceRequired();
        } else {
            npc.getPersistentData().putLong(TAG_WANDERING_SPAWN_TICK, level.getGameTime());
        }
        // Tracked only after addFreshEntity accepts the entity, so the registry never holds UUIDs
        // that were never in the level.
        if (level.addFreshEntity(npc)) {
            track(npc);
            return npc;
        }
        return null;
    }

    /**
     * Like spawn but builds the NPC from a custom preset; a null grade defaults to B and a null
     * scope to REGIONAL, and there is no canJoinScenario check.
     */
    public static NpcIncarnationEntity spawnPreset(
            ServerLevel level,
            BlockPos pos,
            NpcIncarnationData.CustomPreset preset,
            WorldScenarioManager.Grade grade,
            NpcIncarnationData.ScenarioScope scope,
            UUID scenarioId
    ) {
        if (!FeatureConfig.npcIncarnationsEnabled() || level == null || pos == null || preset == null) {
            return null;
        }
        // The dimension check sees the scope as passed, before the REGIONAL default, so a null
        // scope only passes in the overworld or subway-permitting levels.
        if (!allowsScenarioDimension(level, scope, scenarioId)) {
            return null;
        }
        // Created through the registered type directly rather than createForScenario, because
        // applyPreset supplies the identity.
        NpcIncarnationEntity npc = ModEntities.NPC_INCARNATION.get().create(level);
        if (npc == null) {
            return null;
        }
        npc.applyPreset(preset, grade == null ? WorldScenarioManager.Grade.B : grade, scope == null ? NpcIncarnationData.ScenarioScope.REGIONAL : scope, scenarioId);
        npc.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (scenarioId != null) {
            npc.setPersistenceRequired();
        } else {
            npc.getPersistentData().putLong(TAG_WANDERING_SPAWN_TICK, level.getGameTime());
        }
        if (level.addFreshEntity(npc)) {
            track(npc);
            return npc;
        }
        return null;
    }

    /**
     * The overworld and levels the subway manager permits always accept incarnations; any other
     * dimension only accepts a GLOBAL one in the world-scenario arena whose scenario id is
     * currently active.
     */
    private static boolean allowsScenarioDimension(ServerLevel level, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        if (level.dimension().equals(Level.OVERWORLD) || SubwayScenarioManager.permitsSubwayNpc(level)) {
            return true;
        }
        return scope == NpcIncarnationData.ScenarioScope.GLOBAL
                && level.dimension().equals(WorldScenarioManager.WORLD_SCENARIO_ARENA)
                && scenarioId != null
                && WorldScenarioManager.isActiveScenario(level.getServer(), scenarioId);
    }

    /**
     * Per-server tick entry: needs the paid service to be active, runs at most once per game tick
     * and only on multiples of 20, then either suspends or updates each level before trying a
     * wandering spawn.
     */
    public static void tick(MinecraftServer server) {
        if (!PaidServiceManager.isActive(server)) {
            return;
        }
        if (server == null) {
            return;
        }
        // Overworld game time is the single clock used for every level, wander ages and retarget
        // timing included.
        long now = server.overworld().getGameTime();
        // Ignore repeated calls within the same game tick
        Long lastTick = LAST_TICK.put(server, now);
        // LAST_TICK.put stores the new time and returns the old one in one step, so a second call
        // in the same tick sees its own time and returns.
        if (lastTick != null && lastTick == now) {
            return;
        }
        // Limits the heavy work to once every 20 ticks, so each NPC is re-evaluated about once per
        // second.
        if (now % 20L != 0L) {
            return;
        }
        // With the feature disabled, tracked NPCs lose their target and stop navigating but are
        // not removed.
        if (!FeatureConfig.npcIncarnationsEnabled()) {
            for (ServerLevel level : server.getAllLevels()) {
                suspendLevelIncarnations(level);
            }
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            tickLevelIncarnations(server, level, now);
            // Prunes dead or unloaded summons from the tracking set
            trackedSummonsIn(level);
        }
        // Runs after the level loop so countAll sees the registries just pruned by trackedIn.
        maybeGeneralBiomeSpawn(server, now);
    }

    /**
     * Registers under the NPC's own server and dimension; client-side or null entities are
     * ignored.
     */
    public static void track(NpcIncarnationEntity npc) {
        if (npc == null || !(npc.level() instanceof ServerLevel level)) {
            return;
        }
        trackedIds(TRACKED_INCARNATIONS, level).add(npc.getUUID());
    }

    /**
     * Re-registers entities that enter a server level from saves or chunk loads: incarnations by
     * type, summons by their persistent flag, which markSummon must have set before this is
     * called.
     */
    public static void trackLoadedEntity(Entity entity) {
        if (entity instanceof NpcIncarnationEntity npc) {
            track(npc);
        } else if (entity instanceof LivingEntity living
                && living.level() instanceof ServerLevel level
                && living.getPersistentData().getBoolean("JeremisNpcIncarnationSummon")) {
            trackedIds(TRACKED_SUMMONS, level).add(living.getUUID());
        }
    }

    /**
     * Creates the per-server map and per-dimension set on first use; the returned set is the live
     * registry entry, so adding to it mutates the registry.
     */
    private static Set<UUID> trackedIds(Map<MinecraftServer, Map<ResourceKey<Level>, Set<UUID>>> registry, ServerLevel level) {
        return registry
                .computeIfAbsent(level.getServer(), ignored -> new HashMap<>())
                .computeIfAbsent(level.dimension(), ignored -> new HashSet<>());
    }

    /**
     * Resolves the UUIDs tracked for this level and drops any that no longer map to a live,
     * non-removed incarnation, so every read also prunes; an NPC in an unloaded chunk is dropped
     * until trackLoadedEntity sees it again.
     */
    private static List<NpcIncarnationEntity> trackedIn(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        Set<UUID> tracked = trackedIds(TRACKED_INCARNATIONS, level);
        List<NpcIncarnationEntity> loaded = new ArrayList<>(tracked.size());
        Iterator<UUID> iterator = tracked.iterator();
        while (iterator.hasNext()) {
            Entity entity = level.getEntity(iterator.next());
            if (entity instanceof NpcIncarnationEntity npc && npc.isAlive() && !npc.isRemoved()) {
                loaded.add(npc);
            } else {
                iterator.remove();
            }
        }
        return loaded;
    }

    /**
     * Same resolve-and-prune pass for summons; an entity whose summon flag has been cleared is
     * dropped as well.
     */
    private static List<LivingEntity> trackedSummonsIn(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        Set<UUID> tracked = trackedIds(TRACKED_SUMMONS, level);
        List<LivingEntity> loaded = new ArrayList<>(tracked.size());
        Iterator<UUID> iterator = tracked.iterator();
        while (iterator.hasNext()) {
            Entity entity = level.getEntity(iterator.next());
            if (entity instanceof LivingEntity living
                    && living.isAlive()
                    && !living.isRemoved()
                    && living.getPersistentData().getBoolean("JeremisNpcIncarnationSummon")) {
                loaded.add(living);
            } else {
                iterator.remove();
            }
        }
        return loaded;
    }

    /**
     * Clears target and navigation so disabled incarnations stand idle; they keep their tracking
     * entries.
     */
    private static void suspendLevelIncarnations(ServerLevel level) {
        for (NpcIncarnationEntity npc : trackedIn(level)) {
            npc.setTarget(null);
            npc.getNavigation().stop();
        }
    }

    /**
     * Runs a precedence chain per NPC in which the first matching rule applies and ends that NPC's
     * turn: escort duty, wanderer despawn, retaliation, last attacker, retarget cooldown, then
     * wandering behaviour or scenario targeting.
     */
    private static void tickLevelIncarnations(MinecraftServer server, ServerLevel level, long now) {
        for (NpcIncarnationEntity npc : trackedIn(level)) {
            CompoundTag control = npc.getPersistentData();
            // An escorting NPC with a bounty target hunts that player only while the player is
            // online, alive and in this level; otherwise its target is cleared.
            if (control.hasUUID("JeremisNpcDokkaebiEscort")) {
                if (control.hasUUID("JeremisBountyTarget")) {
                    ServerPlayer bountyTarget = server.getPlayerList().getPlayer(control.getUUID("JeremisBountyTarget"));
                    npc.setTarget(bountyTarget != null && bountyTarget.level() == level && bountyTarget.isAlive()
                            ? bountyTarget
                            : null);
                    continue;
                } else if (control.getBoolean("JeremisBountyPassive")) {
                    npc.setTarget(null);
                }
                NpcDokkaebiEntity dokkaebi = NpcDokkaebiManager.find(server, control.getUUID("JeremisNpcDokkaebiEscort"));
                // 64 is 8 squared, so the escort only walks back when more than 8 blocks from its
                // dokkaebi in the same level.
                if (dokkaebi != null && dokkaebi.level() == level && npc.distanceToSqr(dokkaebi) > 64.0D) {
                    npc.getNavigation().moveTo(dokkaebi, 1.1D);
                }
                continue;
            }

            // Only wanderers, those without a scenario id, are aged out here.
            if (npc.scenarioId().isEmpty() && shouldDespawnWandering(level, npc, now)) {
                npc.discard();
                continue;
            }

            // Retaliation comes before the last-hurt attacker and the retarget cooldown, so a
            // player being retaliated against is chased immediately.
            LivingEntity retaliation = npc.retaliationTarget(now);
            if (retaliation != null && canNpcAttack(npc, retaliation)) {
                npc.setTarget(retaliation);
                continue;
            }

            LivingEntity attacker = npc.getLastHurtByMob();
            if (attacker != null && attacker.isAlive() && canNpcAttack(npc, attacker)) {
                npc.setTarget(attacker);
                continue;
            }
            // The cooldown gates the entity scans below so they do not run on every pass.
            if (!npc.retargetReady(now)) {
                continue;
            }

            // Wanderers fight a nearby boss or monster if there is one; otherwise they clear their
            // target and stay near the closest player.
            if (npc.scenarioId().isEmpty()) {
                LivingEntity threat = chooseWanderingThreat(npc);
                if (threat != null) {
                    npc.setTarget(threat);
                } else {
                    npc.setTarget(null);
                    keepNearPlayer(server, npc);
                }
                continue;
            }

            // Scenario members always get a fresh target, which may be null when chooseTarget
            // finds nothing suitable.
            LivingEntity target = chooseTarget(server, npc);
            npc.setTarget(target);
        }
    }

    /**
     * The first call only schedules the first attempt 4800 ticks (four minutes) ahead; each later
     * due attempt reschedules first, so an attempt stopped by a cap or the chance roll still waits
     * a full interval.
     */
    private static void maybeGeneralBiomeSpawn(MinecraftServer server, long now) {
        long next = NEXT_GENERAL_SPAWN.computeIfAbsent(server, ignored -> now + 20L * 60L * 4L);
        if (now < next) {
            return;
        }
        NEXT_GENERAL_SPAWN.put(server, now + 20L * (GENERAL_MIN_INTERVAL_SECONDS + server.overworld().getRandom().nextInt(GENERAL_INTERVAL_VARIANCE_SECONDS + 1)));

        if (countAll(server) >= MAX_WORLD_GENERAL) {
            return;
        }
        // Only overworld players not in creative or spectator mode are candidates.
        List<ServerPlayer> players = server.getPlayerList().getPlayers().stream()
                .filter(player -> player.level().dimension().equals(Level.OVERWORLD))
                .filter(player -> !player.isCreative() && !player.isSpectator())
                .toList();
        if (players.isEmpty()) {
            return;
        }
        // One candidate is picked uniformly, and a crowded area around that player cancels this
        // attempt rather than trying another player.
        ServerPlayer player = players.get(server.overworld().getRandom().nextInt(players.size()));
        if (!(player.level() instanceof ServerLevel level) || countNear(player, 96.0D) >= MAX_GENERAL_NEAR_PLAYER) {
            return;
        }

        BlockPos origin = player.blockPosition();
        if (level.getRandom().nextDouble() > GENERAL_SPAWN_CHANCE) {
            return;
        }

        // Drops a grade C REGIONAL incarnation with no scenario id 32 to 72 blocks away; the null
        // id makes it a wanderer with a spawn-time stamp.
        BlockPos pos = around(level, origin, 32, 72);
        NpcIncarnationEntity npc = spawn(level, pos, WorldScenarioManager.Grade.C, NpcIncarnationData.ScenarioScope.REGIONAL, null);
        if (npc != null) {
            player.sendSystemMessage(Component.literal("A wandering Incarnation has appeared nearby.")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Ages a wanderer from its stamp; for example a stamp of 1000 at time 14000 gives age 13000,
     * past the soft limit, so it goes only if no non-spectator player is within 96 blocks, while
     * at time 40000 the age of 39000 passes the hard limit and it goes regardless.
     */
    private static boolean shouldDespawnWandering(ServerLevel level, NpcIncarnationEntity npc, long now) {
        long spawned = npc.getPersistentData().getLong(TAG_WANDERING_SPAWN_TICK);
        // A missing stamp reads as 0, so the current time is written and the NPC starts aging from
        // this tick.
        if (spawned <= 0L) {
            npc.getPersistentData().putLong(TAG_WANDERING_SPAWN_TICK, now);
            return false;
        }
        // A stamp later than now would give a negative age, which is clamped to zero.
        long age = Math.max(0L, now - spawned);
        if (age >= WANDERING_HARD_DESPAWN_TICKS) {
            return true;
        }
        if (age < WANDERING_SOFT_DESPAWN_TICKS) {
            return false;
        }
        return level.players().stream()
                .noneMatch(player -> !player.isSpectator() && player.distanceToSqr(npc) <= 96.0D * 96.0D);
    }

    private static boolean isDesertOrMountain(ServerLevel level, BlockPos pos) {
        Holder<Biome> biome = level.getBiome(pos);
        ResourceLocation key = level.registryAccess().registryOrThrow(Registries.BIOME).getKey(biome.value());
        String name = key == null ? "" : key.toString();
        return name.contains("desert")
                || name.contains("badlands")
                || name.contains("mountain")
                || name.contains("peaks")
                || name.contains("slope")
                || name.contains("windswept");
    }

    /**
     * Counts tracked incarnations across every level, leaving out spawner-exempt ones; it reuses
     * trackedIn, so it prunes as it counts.
     */
    private static int countAll(MinecraftServer server) {
        int count = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (NpcIncarnationEntity npc : trackedIn(level)) {
                if (!isSpawnerExempt(npc)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Only incarnations in the player's level count, compared by squared distance against the
     * squared radius.
     */
    private static int countNear(ServerPlayer player, double radius) {
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        double radiusSq = radius * radius;
        int count = 0;
        for (NpcIncarnationEntity npc : trackedIn(level)) {
            if (!isSpawnerExempt(npc) && npc.distanceToSqr(player) <= radiusSq) {
                count++;
            }
        }
        return count;
    }

    /**
     * Exempt NPCs do not count toward the wandering-spawn caps: the kyrgios and theatre_master
     * presets and those flagged as theatre dungeon boss or as a kyrgios student; a null NPC is
     * also treated as exempt.
     */
    private static boolean isSpawnerExempt(NpcIncarnationEntity npc) {
        if (npc == null) {
            return true;
        }
        String preset = npc.customPresetId();
        return "kyrgios".equals(preset)
                || "theatre_master".equals(preset)
                || npc.getPersistentData().getBoolean("JeremisTheatreDungeonBoss")
                || npc.getPersistentData().hasUUID("JeremisKyrgiosStudent");
    }

    /**
     * Within 32 blocks, the closest entity carrying any scenario-boss flag wins; only if there is
     * none does the closest Monster that canNpcAttack allows get returned.
     */
    private static LivingEntity chooseWanderingThreat(NpcIncarnationEntity npc) {
        AABB area = npc.getBoundingBox().inflate(32.0D);
        LivingEntity bestBoss = null;
        LivingEntity bestMonster = null;
        double bossDistance = Double.MAX_VALUE;
        double monsterDistance = Double.MAX_VALUE;
        for (LivingEntity target : npc.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != npc && target.isAlive())) {
            double distance = npc.distanceToSqr(target);
            // Boss flags bypass canNpcAttack, so a flagged entity is chosen even when it is not a
            // Monster.
            boolean markedBoss = target.getPersistentData().getBoolean("JeremisWorldScenarioBoss")
                    || target.getPersistentData().getBoolean("JeremisScenarioBoss")
                    || target.getPersistentData().getBoolean("JeremisWorldScenarioConstellation");
            if (markedBoss && distance < bossDistance) {
                bestBoss = target;
                bossDistance = distance;
                continue;
            }
            if (target instanceof Monster && canNpcAttack(npc, target) && distance < monsterDistance) {
                bestMonster = target;
                monsterDistance = distance;
            }
        }
        return bestBoss != null ? bestBoss : bestMonster;
    }

    /**
     * Distance bands to the nearest living, non-spectator player in the same level: beyond 72
     * blocks teleport to 3..7 blocks from them, 9..72 walk over, under 3 back off to about 5
     * blocks, otherwise stand still.
     */
    private static void keepNearPlayer(MinecraftServer server, NpcIncarnationEntity npc) {
        ServerPlayer nearest = server.getPlayerList().getPlayers().stream()
                .filter(player -> player.level() == npc.level())
                .filter(player -> player.isAlive() && !player.isSpectator())
                .min(Comparator.comparingDouble(npc::distanceToSqr))
                .orElse(null);
        // With no player in this level the NPC simply stops.
        if (nearest == null) {
            npc.getNavigation().stop();
            return;
        }

        double distanceSq = npc.distanceToSqr(nearest);
        if (distanceSq > 72.0D * 72.0D) {
            BlockPos pos = around((ServerLevel) npc.level(), nearest.blockPosition(), 3, 7);
            npc.teleportTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
            npc.getNavigation().stop();
        } else if (distanceSq > 9.0D * 9.0D) {
            npc.getNavigation().moveTo(nearest, 1.0D);
        } else if (distanceSq < 3.0D * 3.0D) {
            Vec3 away = npc.position().subtract(nearest.position());
            // Guards against normalizing a near-zero vector when the NPC stands on the player's
            // position by pushing it along +X instead.
            if (away.lengthSqr() < 0.01D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 destination = nearest.position().add(away.normalize().scale(5.0D));
            npc.getNavigation().moveTo(destination.x, destination.y, destination.z, 0.85D);
        } else {
            npc.getNavigation().stop();
        }
    }

    /**
     * Collects scenario enemies, attackable monsters and attackable players inside a box inflated
     * by 96 blocks for raid grades or 56 otherwise, then lets the personality pick; the fallback
     * only ever picks a boss or monster, never a player.
     */
    private static LivingEntity chooseTarget(MinecraftServer server, NpcIncarnationEntity npc) {
        Optional<UUID> ownScenario = npc.scenarioId();
        double radius = npc.scenarioGrade().raidGrade() ? 96.0D : 56.0D;
        AABB area = npc.getBoundingBox().inflate(radius);

        List<LivingEntity> scenarioBosses = new ArrayList<>();
        List<Monster> monsters = new ArrayList<>();
        for (LivingEntity target : npc.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != npc && target.isAlive())) {
            // A target can land in both lists, for example a boss-flagged Monster, so it is
            // considered both as a boss and as a monster.
            if (isScenarioEnemyFor(npc, target, ownScenario)) {
                scenarioBosses.add(target);
            }
            if (target instanceof Monster monster && canNpcAttack(npc, monster)) {
                monsters.add(monster);
            }
        }

        List<ServerPlayer> players = server.getPlayerList().getPlayers().stream()
                .filter(player -> player.level() == npc.level())
                .filter(player -> player.isAlive() && !player.isCreative() && !player.isSpectator())
                .filter(player -> area.contains(player.position()))
                .filter(player -> canNpcAttack(npc, player))
                .toList();

        // The merged, de-duplicated list is used only to return null early when nothing at all is
        // in range.
        List<LivingEntity> candidates = new ArrayList<>(scenarioBosses.size() + monsters.size() + players.size());
        candidates.addAll(scenarioBosses);
        for (Monster monster : monsters) {
            if (!candidates.contains(monster)) {
                candidates.add(monster);
            }
        }
        for (ServerPlayer player : players) {
            if (!candidates.contains(player)) {
                candidates.add(player);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }

        NpcIncarnationData.Personality personality = npc.personality();
        if (personality == NpcIncarnationData.Personality.COWARD && npc.getHealth() < npc.getMaxHealth() * 0.45F) {
            npc.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 0));
            return nearest(npc, scenarioBosses).orElseGet(() -> nearest(npc, monsters).orElse(null));
        }
        // A loyal defender first goes for the nearest monster that is targeting one of the
        // in-range players; without one it falls through to the later branches.
        if (personality == NpcIncarnationData.Personality.LOYAL_DEFENDER) {
            LivingEntity attacker = nearestThreateningPlayerAlly(npc, players, monsters);
            if (attacker != null) {
                return attacker;
            }
        }
        // A last-hit thief takes the weakest boss at or below 18% of max health (for a 500
        // max-health boss, at most 90) and otherwise the nearest boss, never monsters.
        if (personality == NpcIncarnationData.Personality.LAST_HIT_THIEF) {
            LivingEntity lowBoss = lowHealthTarget(scenarioBosses, 0.18F);
            if (lowBoss != null) {
                return lowBoss;
            }
            return nearest(npc, scenarioBosses).orElse(null);
        }
        // A betrayer keeps its marked player while that player is still in the range list; once
        // the player is out of it the mark is cleared and the nearest player at or below 35%
        // health (7 for 20 max) becomes the new mark and is told.
        if (personality == NpcIncarnationData.Personality.BETRAYER) {
            ServerPlayer markedTarget = npc.betrayalTargetId()
                    .flatMap(id -> players.stream().filter(player -> player.getUUID().equals(id)).findFirst())
                    .filter(LivingEntity::isAlive)
                    .orElse(null);
            if (markedTarget != null) {
                return markedTarget;
            }
            if (npc.betrayalTargetId().isPresent()) {
                npc.clearBetrayalTarget();
            }
            ServerPlayer vulnerable = players.stream()
                    .filter(player -> player.getHealth() <= player.getMaxHealth() * 0.35F)
                    .min(Comparator.comparingDouble(npc::distanceToSqr))
                    .orElse(null);
            if (vulnerable != null) {
                npc.markBetrayalTarget(vulnerable.getUUID());
                vulnerable.sendSystemMessage(Component.literal(npc.incarnationName() + " sensed your weakness and betrayed you!")
                        .withStyle(ChatFormatting.RED));
                return vulnerable;
            }
            return nearest(npc, scenarioBosses).orElse(null);
        }
        // An opportunist prefers a player at or below 35% health, then a boss at or below 22%, and
        // otherwise falls through to the default choice.
        if (personality == NpcIncarnationData.Personality.OPPORTUNIST) {
            ServerPlayer vulnerable = players.stream()
                    .filter(player -> player.getHealth() <= player.getMaxHealth() * 0.35F)
                    .min(Comparator.comparingDouble(npc::distanceToSqr))
                    .orElse(null);
            LivingEntity lowBoss = lowHealthTarget(scenarioBosses, 0.22F);
            if (vulnerable != null) {
                return vulnerable;
            }
            if (lowBoss != null) {
                return lowBoss;
            }
        }
        if (personality == NpcIncarnationData.Personality.SPONSOR_FANATIC) {
            npc.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0));
            LivingEntity sponsorEnemy = nearest(npc, scenarioBosses).orElse(null);
            if (sponsorEnemy != null) {
                return sponsorEnemy;
            }
            return nearest(npc, monsters).orElse(null);
        }

        return nearest(npc, scenarioBosses).orElseGet(() -> nearest(npc, monsters).orElse(null));
    }

    /**
     * Other incarnations are never scenario enemies; any other entity counts if it carries the
     * same scenario id as this NPC or any of the three boss flags.
     */
    private static boolean isScenarioEnemyFor(NpcIncarnationEntity npc, LivingEntity target, Optional<UUID> ownScenario) {
        if (target instanceof NpcIncarnationEntity) {
            return false;
        }
        if (ownScenario.isPresent()) {
            Optional<UUID> targetScenario = NpcIncarnationEntity.scenarioIdOf(target);
            if (targetScenario.isPresent() && targetScenario.get().equals(ownScenario.get())) {
                return true;
            }
        }
        return target.getPersistentData().getBoolean("JeremisWorldScenarioBoss")
                || target.getPersistentData().getBoolean("JeremisScenarioBoss")
                || target.getPersistentData().getBoolean("JeremisWorldScenarioConstellation");
    }

    /**
     * Player identity is compared by UUID against the in-range attackable players, so only mobs
     * threatening those players count.
     */
    private static LivingEntity nearestThreateningPlayerAlly(NpcIncarnationEntity npc, List<ServerPlayer> players, List<? extends Mob> mobs) {
        if (players.isEmpty() || mobs.isEmpty()) {
            return null;
        }
        Set<UUID> playerIds = new HashSet<>();
        for (ServerPlayer player : players) {
            playerIds.add(player.getUUID());
        }
        return mobs.stream()
                .filter(mob -> mob.getTarget() != null && playerIds.contains(mob.getTarget().getUUID()))
                .min(Comparator.comparingDouble(npc::distanceToSqr))
                .orElse(null);
    }

    /**
     * The threshold is a fraction of each target's own max health, and among the qualifying
     * targets the one with the lowest absolute health wins.
     */
    private static LivingEntity lowHealthTarget(List<? extends LivingEntity> candidates, float ratio) {
        return candidates.stream()
                .filter(target -> target.getHealth() <= target.getMaxHealth() * ratio)
                .min(Comparator.comparingDouble(LivingEntity::getHealth))
                .orElse(null);
    }

    /**
     * Nearest by squared distance; empty when the list is empty.
     */
    private static <T extends LivingEntity> Optional<T> nearest(NpcIncarnationEntity npc, List<T> candidates) {
        return candidates.stream().min(Comparator.comparingDouble(npc::distanceToSqr));
    }

    /**
     * Attack permission shared by targeting and summons: another incarnation is spared only when
     * both share a scenario and sponsor and the same-constellation PvP default is off; creative
     * and spectator players are always spared; any other entity is allowed.
     */
    public static boolean canNpcAttack(NpcIncarnationEntity npc, LivingEntity target) {
        if (!FeatureConfig.npcIncarnationsEnabled() || npc == null || target == null || target == npc) {
            return false;
        }
        if (target instanceof NpcIncarnationEntity other) {
            if (npc.scenarioId().isPresent()
                    && other.scenarioId().isPresent()
                    && npc.scenarioId().get().equals(other.scenarioId().get())
                    && npc.sponsorId().equals(other.sponsorId())
                    && !ConstellationRules.npcSameConstellationPvpDefault()) {
                return false;
            }
            return true;
        }
        if (target instanceof Player player) {
            if (player.isCreative() || player.isSpectator()) {
                return false;
            }
            // Wandering incarnations only fight players who attacked them
            if (npc.scenarioId().isEmpty()
                    && npc.getLastHurtByMob() != player
                    && !npc.isRetaliatingAgainst(player)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Invoked per NPC on the server; classes listed as needing a target do nothing without a
     * living one, while the rest act without one. A class skill is tried first, and the class
     * effect runs whether or not the skill fired.
     */
    public static void performClassAction(NpcIncarnationEntity npc) {
        if (!FeatureConfig.npcIncarnationsEnabled() || npc == null || npc.level().isClientSide() || !npc.isAlive()) {
            return;
        }
        LivingEntity target = npc.getTarget();
        boolean requiresTarget = switch (npc.classType()) {
            case BERSERKER, ASSASSIN, ARCHER, MAGE, SPELLBLADE, WARRIOR -> true;
            default -> false;
        };
        if (requiresTarget && (target == null || !target.isAlive())) {
            return;
        }

        tryUseClassSkill(npc, target);

        switch (npc.classType()) {
            case TANK -> tankTaunt(npc);
            case ARCHER -> rangedStrike(npc, target, 1.0D, null);
            case MAGE -> mageStrike(npc, target);
            case HEALER -> {
                healAlly(npc);
                healerSmiteBoss(npc, target);
            }
            case SUPPORTER -> supportAlly(npc);
            case ASSASSIN -> assassinDash(npc, target);
            case BERSERKER -> berserkerPulse(npc, target);
            case SPELLBLADE -> spellbladePulse(npc, target);
            case SUMMONER -> summonerPulse(npc);
            default -> {
            }
        }
    }

    /**
     * Tries one learned class skill: the list is copied, filtered to class abilities and shuffled,
     * then world-writing skills are skipped and each skill's modes are walked from a random start,
     * and the first mode off cooldown is toggled on if needed, pressed, and for holdable skills
     * held and released; any exception moves on, and true means one activation finished.
     */
    private static boolean tryUseClassSkill(NpcIncarnationEntity npc, LivingEntity target) {
        try {
            List<ManasSkillInstance> learned = new ArrayList<>(SkillAPI.getSkillsFrom(npc).getLearnedSkills());
            learned.removeIf(candidate -> candidate == null
                    || candidate.getSkill() == null
                    || candidate.getSkillId() == null
                    || !NpcIncarnationEntity.isClassAbility(npc.classType(), candidate.getSkill(), candidate.getSkillId()));
            if (learned.isEmpty()) {
                return false;
            }
            // The shuffle is seeded from the NPC's random source, so skill order follows the
            // entity's random stream.
            Collections.shuffle(learned, new Random(npc.getRandom().nextLong()));
            if (target != null && target.isAlive()) {
                faceTarget(npc, target);
            }
            for (ManasSkillInstance instance : learned) {
                if (unsafeWorldWritingAbility(instance.getSkillId())) {
                    continue;
                }
                // Modes are walked cyclically from a random start; with 3 modes and a start of 2
                // the order is 2, 0, 1.
                int modes = Math.max(1, instance.getModes());
                int firstMode = npc.getRandom().nextInt(modes);
                for (int offset = 0; offset < modes; offset++) {
                    int mode = (firstMode + offset) % modes;
                    if (instance.onCoolDown(mode)) {
                        continue;
                    }
                    try {
                        if (instance.canBeToggled(npc) && !instance.isToggled()) {
                            instance.onToggleOn(npc);
                            instance.setToggled(true);
                        }
                        instance.onPressed(npc, 0, mode);
                        int maxHeld = Math.max(0, instance.getMaxHeldTime(npc));
                        if (maxHeld > 0) {
                            // A simulated hold lasts 30 ticks for mages and 20 for other classes,
                            // capped by the skill's own maximum.
                            int held = Math.min(maxHeld, npc.classType() == NpcIncarnationData.IncarnationClass.MAGE ? 30 : 20);
                            instance.onHeld(npc, held, mode);
                            instance.onRelease(npc, held, mode, maxHeld);
                        }
                        instance.markDirty();
                        return true;
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // Skills whose ids suggest they place blocks or structures are never used by NPCs
    private static boolean unsafeWorldWritingAbility(ResourceLocation id) {
        // A skill with no id is treated as unsafe and skipped.
        if (id == null) {
            return true;
        }
        // Only the id path is matched, lower-cased with the root locale, so any path containing
        // one of these substrings is skipped whatever its namespace.
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.contains("barrier")
                || path.contains("domain")
                || path.contains("wall")
                || path.contains("prison")
                || path.contains("structure")
                || path.contains("circle")
                || path.contains("seal");
    }

    /**
     * Sets body, head and pitch rotation toward the target's eyes so skills aimed by look
     * direction hit it; yaw subtracts 90 degrees because a yaw of 0 faces +Z, so a target straight
     * along +Z gives atan2 of 90 and a yaw of 0.
     */
    private static void faceTarget(NpcIncarnationEntity npc, LivingEntity target) {
        Vec3 delta = target.getEyePosition().subtract(npc.getEyePosition());
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * (180.0D / Math.PI)) - 90.0F;
        // Pitch is negated because negative pitch looks upward in this coordinate convention.
        float pitch = (float) -(Mth.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)) * (180.0D / Math.PI));
        npc.setYRot(yaw);
        npc.setYHeadRot(yaw);
        npc.setXRot(pitch);
        npc.getLookControl().setLookAt(target, 180.0F, 180.0F);
    }

    private static void healAlly(NpcIncarnationEntity npc) {
        List<LivingEntity> allies = npc.level().getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox().inflate(22.0D),
                entity -> entity.isAlive() && entity != npc && (entity instanceof ServerPlayer || entity instanceof NpcIncarnationEntity));
        LivingEntity ally = allies.stream()
                .filter(entity -> entity.getHealth() < entity.getMaxHealth() * 0.82F)
                .min(Comparator.comparingDouble(entity -> entity.getHealth() / entity.getMaxHealth()))
                .orElse(null);
        if (ally == null) {
            if (npc.getHealth() < npc.getMaxHealth()) {
                npc.heal(Math.max(2.0F, npc.getMaxHealth() * 0.08F));
            }
            return;
        }
        ally.heal(Math.max(4.0F, ally.getMaxHealth() * 0.12F));
        ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0));
    }

    private static void supportAlly(NpcIncarnationEntity npc) {
        List<LivingEntity> allies = npc.level().getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox().inflate(18.0D),
                entity -> entity.isAlive() && (entity instanceof ServerPlayer || entity instanceof NpcIncarnationEntity));
        for (LivingEntity ally : allies) {
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 0));
            ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 0));
        }
    }

    /**
     * Hits a target within 28 blocks and in line of sight for max(3, attack damage times
     * multiplier) as mob damage, plus an optional 50-tick effect; the archer path passes a
     * multiplier of 1.0 and no effect.
     */
    private static void rangedStrike(NpcIncarnationEntity npc, LivingEntity target, double multiplier, Holder<MobEffect> effect) {
        if (target == null || !target.isAlive() || npc.distanceToSqr(target) > 28.0D * 28.0D || !npc.hasLineOfSight(target)) {
            return;
        }
        float damage = (float) Math.max(3.0D, npc.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);
        target.hurt(npc.damageSources().mobAttack(npc), damage);
        if (effect != null) {
            target.addEffect(new MobEffectInstance(effect, 50, 0));
        }
    }

    private static void mageStrike(NpcIncarnationEntity npc, LivingEntity target) {
        if (target == null || !target.isAlive() || npc.distanceToSqr(target) > 32.0D * 32.0D || !npc.hasLineOfSight(target)) {
            return;
        }
        float damage = (float) Math.max(5.0D, npc.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.75D);
        target.hurt(npc.damageSources().magic(), damage);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
    }

    /**
     * Launches the NPC toward the target with a slight upward lift and 45 ticks of invisibility;
     * the hit only lands if the NPC is already within 5 blocks, since the velocity set here has
     * not moved it yet.
     */
    private static void assassinDash(NpcIncarnationEntity npc, LivingEntity target) {
        if (target == null || !target.isAlive() || npc.distanceToSqr(target) > 22.0D * 22.0D) {
            return;
        }
        Vec3 direction = target.position().subtract(npc.position()).normalize();
        npc.setDeltaMovement(direction.scale(0.85D).add(0.0D, 0.12D, 0.0D));
        npc.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 45, 0));
        if (npc.distanceToSqr(target) <= 5.0D * 5.0D) {
            target.hurt(npc.damageSources().mobAttack(npc), (float) Math.max(4.0D, npc.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.4D));
        }
    }

    /**
     * Gives the tank Resistance II for 100 ticks and forces every other Mob within 18 blocks,
     * incarnations excluded, to target it.
     */
    private static void tankTaunt(NpcIncarnationEntity npc) {
        npc.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1));
        List<Mob> mobs = npc.level().getEntitiesOfClass(Mob.class, npc.getBoundingBox().inflate(18.0D),
                mob -> mob != npc && mob.isAlive());
        for (Mob mob : mobs) {
            if (mob instanceof NpcIncarnationEntity) {
                continue;
            }
            mob.setTarget(npc);
        }
    }

    private static void berserkerPulse(NpcIncarnationEntity npc, LivingEntity target) {
        if (npc.getHealth() <= npc.getMaxHealth() * 0.5F) {
            npc.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 80, 1));
            npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 0));
        }
        if (target != null && npc.distanceToSqr(target) <= 5.0D * 5.0D) {
            target.hurt(npc.damageSources().mobAttack(npc), (float) Math.max(5.0D, npc.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.2D));
        }
    }

    /**
     * The speed and strength buffs apply on every call; past 30 blocks nothing else happens,
     * between 4.5 and 30 blocks the NPC lunges, and within 4.5 it lands a physical and a magic hit
     * and slows the target.
     */
    private static void spellbladePulse(NpcIncarnationEntity npc, LivingEntity target) {
        npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0));
        npc.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0));
        if (target == null || !target.isAlive()) {
            return;
        }
        double dist = npc.distanceToSqr(target);
        if (dist > 30.0D * 30.0D) {
            return;
        }
        if (dist > 4.5D * 4.5D) {
            Vec3 direction = target.position().subtract(npc.position()).normalize();
            npc.setDeltaMovement(direction.scale(0.55D).add(0.0D, 0.08D, 0.0D));
        } else {
            target.hurt(npc.damageSources().mobAttack(npc), (float) Math.max(6.0D, npc.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.35D));
            target.hurt(npc.damageSources().magic(), (float) Math.max(3.0D, npc.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.45D));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 45, 0));
        }
    }

    private static void healerSmiteBoss(NpcIncarnationEntity npc, LivingEntity target) {
        if (!"marsh_wren".equals(npc.customPresetId())
                || target == null
                || !target.isAlive()) {
            return;
        }
        if (!(target.getPersistentData().getBoolean("JeremisWorldScenarioBoss")
                || target.getPersistentData().getBoolean("JeremisScenarioBoss")
                || target.getPersistentData().getBoolean("JeremisWorldScenarioConstellation"))) {
            return;
        }
        target.hurt(npc.damageSources().mobAttack(npc), (float) Math.max(6.0D, npc.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.8D));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 0));
    }

    /**
     * Only the stonecrest preset summons: it keeps up to two greater elementals alive, stepping
     * through the five types with a persistent index, and once all five indices are used it calls
     * one colossus after the non-colossus summons are gone.
     */
    private static void summonerPulse(NpcIncarnationEntity npc) {
        if (!"stonecrest".equals(npc.customPresetId()) || !(npc.level() instanceof ServerLevel level)) {
            return;
        }
        List<LivingEntity> active = new ArrayList<>(activeSummons(npc, false));
        // Targets are synced to all owned summons, colossus included, while the list used for
        // counting excludes the colossus.
        syncSummonTargets(npc, activeSummons(npc, true));
        CompoundTag tag = npc.getPersistentData();
        int next = tag.getInt("JeremisSummonerNextElemental");
        boolean colossusSummoned = tag.getBoolean("JeremisSummonerColossusSummoned");

        // Once every greater elemental has been used, a single colossus follows after they all fall
        if (next >= GREATER_ELEMENTALS.length) {
            if (!colossusSummoned && active.isEmpty()) {
                spawnElementalColossus(level, npc);
                tag.putBoolean("JeremisSummonerColossusSummoned", true);
            }
            return;
        }

        // Each attempt consumes an index even when the spawn fails, so a failed type is never
        // retried; for example the first pass spawns Akash and Ifrit and leaves the index at 2.
        while (active.size() < 2 && next < GREATER_ELEMENTALS.length) {
            LivingEntity summon = spawnGreaterElemental(level, npc, next);
            next++;
            tag.putInt("JeremisSummonerNextElemental", next);
            if (summon == null) {
                break;
            }
            active.add(summon);
        }
    }

    /**
     * Owned summons are those tracked in this level within 128 blocks whose owner UUID matches
     * this NPC; a summon farther away is not counted, so a replacement can be spawned.
     */
    private static List<LivingEntity> activeSummons(NpcIncarnationEntity npc, boolean includeColossus) {
        if (npc.level() instanceof ServerLevel level) {
            double maxDistanceSq = 128.0D * 128.0D;
            return trackedSummonsIn(level)
                    .stream()
                    .filter(entity -> {
                        if (npc.distanceToSqr(entity) > maxDistanceSq) {
                            return false;
                        }
                        CompoundTag tag = entity.getPersistentData();
                        if (!tag.hasUUID("JeremisNpcIncarnationSummonOwner")) {
                            return false;
                        }
                        if (!tag.getUUID("JeremisNpcIncarnationSummonOwner").equals(npc.getUUID())) {
                            return false;
                        }
                        return includeColossus || !tag.getBoolean("JeremisNpcIncarnationSummonColossus");
                    })
                    .toList();
        }
        return List.of();
    }

    private static void syncSummonTargets(NpcIncarnationEntity npc, List<LivingEntity> summons) {
        LivingEntity target = npc.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        for (LivingEntity summon : summons) {
            if (summon instanceof Mob mob && canNpcAttack(npc, target)) {
                mob.setTarget(target);
            }
        }
    }

    private static LivingEntity spawnGreaterElemental(ServerLevel level, NpcIncarnationEntity owner, int index) {
        // floorMod keeps the switch and the name lookup in 0..4 even for an out-of-range index.
        Entity candidate = switch (Math.floorMod(index, GREATER_ELEMENTALS.length)) {
            case 0 -> MonsterEntityTypes.AKASH.get().create(level);
            case 1 -> MonsterEntityTypes.IFRIT.get().create(level);
            case 2 -> MonsterEntityTypes.SYLPHIDE.get().create(level);
            case 3 -> MonsterEntityTypes.UNDINE.get().create(level);
            default -> MonsterEntityTypes.WAR_GNOME.get().create(level);
        };
        if (!(candidate instanceof LivingEntity summon)) {
            return null;
        }
        String elemental = GREATER_ELEMENTALS[Math.floorMod(index, GREATER_ELEMENTALS.length)];
        summon.setCustomName(Component.literal(elemental + " - Greater Elemental").withStyle(ChatFormatting.AQUA));
        summon.setCustomNameVisible(true);
        if (summon instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        // Even indices appear 1.5 blocks to +X of the owner and odd ones 1.5 blocks to -X, so a
        // pair spawned together does not overlap.
        summon.moveTo(owner.getX() + 1.5D - (index % 2) * 3.0D, owner.getY(), owner.getZ() + 1.5D, owner.getYRot(), 0.0F);
        // Marking must precede trackLoadedEntity, which recognizes summons only by the flag
        // written here.
        markSummon(owner, summon, false, elemental);
        // Stats grow with the index: index 0 gets 140 max health and 16 attack, index 4 gets 220
        // and 28.
        setAttributeBase(summon, Attributes.MAX_HEALTH, 140.0D + index * 20.0D);
        setAttributeBase(summon, Attributes.ATTACK_DAMAGE, 16.0D + index * 3.0D);
        setAttributeBase(summon, Attributes.FOLLOW_RANGE, 96.0D);
        // Health is refilled after raising max health, since changing the base value does not heal
        // the entity.
        summon.setHealth(summon.getMaxHealth());
        if (summon instanceof Mob mob) {
            mob.setTarget(owner.getTarget());
        }
        if (!level.addFreshEntity(summon)) {
            return null;
        }
        trackLoadedEntity(summon);
        return summon;
    }

    /**
     * Summons the final colossus with 900 max health, 85 attack, 18 armour and 128 follow range;
     * creation failures from the modded type are swallowed.
     */
    private static LivingEntity spawnElementalColossus(ServerLevel level, NpcIncarnationEntity owner) {
        Entity candidate = null;
        try {
            candidate = MonsterEntityTypes.ELEMENTAL_COLOSSUS.get().create(level);
        } catch (RuntimeException ignored) {
        }
        // Falls back to an iron golem when the colossus type is unavailable
        if (candidate == null) {
            candidate = EntityType.IRON_GOLEM.create(level);
        }
        if (!(candidate instanceof LivingEntity colossus)) {
            return null;
        }
        colossus.setCustomName(Component.literal("Elemental Colossus - stonecrest's Last Summon").withStyle(ChatFormatting.GOLD));
        colossus.setCustomNameVisible(true);
        if (colossus instanceof Mob persistentMob) {
            persistentMob.setPersistenceRequired();
        }
        colossus.moveTo(owner.getX() + 3.0D, owner.getY(), owner.getZ() + 3.0D, owner.getYRot(), 0.0F);
        markSummon(owner, colossus, true, "Elemental Colossus");
        setAttributeBase(colossus, Attributes.MAX_HEALTH, 900.0D);
        setAttributeBase(colossus, Attributes.ATTACK_DAMAGE, 85.0D);
        setAttributeBase(colossus, Attributes.ARMOR, 18.0D);
        setAttributeBase(colossus, Attributes.FOLLOW_RANGE, 128.0D);
        colossus.setHealth(colossus.getMaxHealth());
        if (colossus instanceof Mob mob) {
            mob.setTarget(owner.getTarget());
        }
        if (!level.addFreshEntity(colossus)) {
            return null;
        }
        trackLoadedEntity(colossus);
        return colossus;
    }

    /**
     * Writes the tags that trackLoadedEntity, activeSummons and cleanupScenario read: summon flag,
     * colossus flag, owner UUID, and the owner's scenario id when it has one, plus element name,
     * sponsor and personality.
     */
    private static void markSummon(NpcIncarnationEntity owner, LivingEntity summon, boolean colossus, String elementalName) {
        CompoundTag tag = summon.getPersistentData();
        tag.putBoolean("JeremisNpcIncarnationSummon", true);
        tag.putBoolean("JeremisNpcIncarnationSummonColossus", colossus);
        tag.putString("JeremisNpcIncarnationSummonElement", elementalName);
        tag.putUUID("JeremisNpcIncarnationSummonOwner", owner.getUUID());
        owner.scenarioId().ifPresent(id -> tag.putUUID("JeremisNpcIncarnationScenario", id));
        tag.putString("JeremisNpcIncarnationSponsor", owner.sponsorId());
        tag.putString("JeremisNpcIncarnationPersonality", owner.personality().name());
    }

    /**
     * Attributes the entity type lacks are silently skipped.
     */
    private static void setAttributeBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Discards every loaded, tracked incarnation and summon tied to the scenario id across all
     * levels; only incarnations count toward the optional broadcast.
     */
    public static void cleanupScenario(MinecraftServer server, UUID scenarioId, boolean announce) {
        if (server == null || scenarioId == null) {
            return;
        }
        int removed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (NpcIncarnationEntity npc : trackedIn(level)) {
                if (npc.scenarioId().filter(scenarioId::equals).isPresent()) {
                    npc.discard();
                    removed++;
                }
            }
            for (LivingEntity summon : trackedSummonsIn(level)) {
                CompoundTag tag = summon.getPersistentData();
                if (tag.hasUUID("JeremisNpcIncarnationScenario")
                        && tag.getUUID("JeremisNpcIncarnationScenario").equals(scenarioId)) {
                    summon.discard();
                }
            }
        }
        if (announce && removed > 0) {
            server.getPlayerList().broadcastSystemMessage(Component.literal(removed + " NPC Incarnation"
                            + (removed == 1 ? " has" : "s have") + " left the scenario.")
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }

    /**
     * Server-side only; a player killer is told of the kill, and also of the sponsor's anger when
     * hasImplementedSponsor is false.
     */
    public static void onNpcDeath(NpcIncarnationEntity npc, Entity killer) {
        if (npc == null || npc.level().isClientSide()) {
            return;
        }
        if (killer instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal("You defeated NPC Incarnation " + npc.incarnationName() + ".")
                    .withStyle(ChatFormatting.DARK_AQUA));
            if (!npc.hasImplementedSponsor()) {
                player.sendSystemMessage(Component.literal(npc.sponsorDisplayName()
                                + " is angered by you killing their Incarnation, " + npc.incarnationName() + ".")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
        }
    }

    /**
     * For attackers carrying the divine-ki marker, physical damage is raised to at least max(2, 4%
     * of the target's max health); against a 500 max-health target a hit of 8 becomes 20, while a
     * hit of 30 stays 30.
     */
    public static float applyDivinePhysicalDamage(LivingEntity attacker, LivingEntity target, float amount) {
        if (!FeatureConfig.npcIncarnationsEnabled() || !NpcIncarnationEntity.hasDivineKiMarker(attacker)) {
            return amount;
        }
        return Math.max(amount, Math.max(2.0F, target.getMaxHealth() * 0.04F));
    }

    /**
     * Picks a whole-number radius uniformly in minRadius..maxRadius and a random angle, then
     * places the point on the surface one block above the motion-blocking, leaf-ignoring
     * heightmap.
     */
    private static BlockPos around(ServerLevel level, BlockPos center, int minRadius, int maxRadius) {
        RandomSource random = level.getRandom();
        // For 14..24 there are 11 possible radii; the max(1, ...) keeps nextInt valid if maxRadius
        // is below minRadius, which then always yields minRadius.
        int radius = minRadius + random.nextInt(Math.max(1, maxRadius - minRadius + 1));
        double angle = random.nextDouble() * Math.PI * 2.0D;
        int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
        int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
        // Keeps the position at least two blocks above the minimum build height when the heightmap
        // returns nothing higher.
        return new BlockPos(x, Math.max(level.getMinBuildHeight() + 2, y), z);
    }
}
