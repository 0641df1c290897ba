/*
 * Spawns hostile boss waves for elimination scenarios and counts them down as they are beaten.
 * spawnWave or spawnExact first clears the scenario's old tracking, then spawns and tags the
 * bosses, records their UUIDs in the scenario's trackedEntities string and trackedEntity field,
 * and sets amount and progress. tickWave is then called repeatedly: it retargets and drives each
 * living boss, and returns how many bosses were confirmed gone since the last call. Before a kill
 * is counted, tickWave waits through a few grace checks and looks for a replacement entity near
 * the boss's last seen position. cleanup removes whatever is left, and the in-memory watches in
 * WATCHES are dropped whenever a different server instance appears.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.npc.ConstellationBossCombat;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no instances; its state is the static WATCHES map and activeRuntimeServer, plus the
 * tracking strings stored on each Scenario passed in.
 */
final class ScenarioBossManager {
    /**
     * Persistent-data keys written onto every boss. isScenarioBoss, scenarioId, ownerId and
     * matchesReplacement read them back, and cleanup sets TAG_CLEANUP before removing a boss so
     * isCleanupDeath can tell that removal apart from a real kill.
     */
    static final String TAG_SCENARIO_BOSS = "JeremisScenarioBoss";
    static final String TAG_SCENARIO_ID = "JeremisScenarioBossScenario";
    static final String TAG_OWNER = "JeremisScenarioBossOwner";
    static final String TAG_CLEANUP = "JeremisScenarioBossCleanup";
    static final String TAG_CONSTELLATION = "JeremisScenarioBossConstellation";

    private static final List<String> A_GRADE = List.of(
            "tensura_neb:rimuru_ogre_fight", "tensura:charybdis");
    private static final List<String> S_GRADE = List.of(
            "tensura_neb:carrion", "tensura:hinata_sakaguchi");
    /**
     * Historical waves always try this id in slot 0 without checking its registration first;
     * spawnRegisteredOrFallback handles the case where it is absent.
     */
    private static final String LUMINOUS = "tensura_neb:luminous_valentine";
    /**
     * A narrative wave picks one of these six uniformly at random.
     */
    private static final List<NpcConstellation> NARRATIVE = List.of(
            NpcConstellation.MASS_PRODUCTION_MAKER, NpcConstellation.QUEEN_OF_THE_DARKEST_SPRING,
            NpcConstellation.DEMON_LIKE_JUDGE_OF_FIRE, NpcConstellation.ABYSSAL_BLACK_FLAME_DRAGON,
            NpcConstellation.SUPREME_GOD_OF_LIGHT, NpcConstellation.PRISONER_OF_THE_GOLDEN_HEADBAND
    );

    /**
     * SECRETIVE_PLOTTER is listed here, but chooseMythicalConstellation draws it separately
     * instead of through the uniform pick.
     */
    private static final List<NpcConstellation> MYTHICAL = List.of(
            NpcConstellation.FATHER_OF_THE_RICH_NIGHT, NpcConstellation.SCRIBE_OF_HEAVEN,
            NpcConstellation.LIGHTNING_THRONE, NpcConstellation.MOST_ANCIENT_LIBERATOR,
            NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD, NpcConstellation.SECRETIVE_PLOTTER
    );

    /**
     * The Secretive Plotter comes up with chance 1/3. Otherwise one of the five other entries is
     * drawn uniformly, so each of them has chance 2/3 × 1/5 = 2/15.
     */
    private static NpcConstellation chooseMythicalConstellation(ServerPlayer player) {
        if (player.getRandom().nextInt(3) == 0) return NpcConstellation.SECRETIVE_PLOTTER;
        List<NpcConstellation> ordinary = MYTHICAL.stream()
                .filter(value -> value != NpcConstellation.SECRETIVE_PLOTTER)
                .toList();
        return ordinary.get(player.getRandom().nextInt(ordinary.size()));
    }

    /**
     * Spawn offsets (x, z) in blocks, chosen by the spawn index modulo 8. The four axis slots are
     * 18 blocks out; the four diagonal slots are about 31 blocks out (22·√2). A ninth boss would
     * reuse the first slot.
     */
    private static final int[][] OFFSETS = {
            {18, 0}, {-18, 0}, {0, 18}, {0, -18}, {22, 22}, {-22, 22}, {22, -22}, {-22, -22}
    };
    /**
     * Number of consecutive tickWave checks a boss may be unfindable by UUID, while its last area
     * is loaded, before it counts as defeated. DEAD_BOSS_GRACE_CHECKS is the same limit for a boss
     * that is found but dead and has no replacement.
     */
    private static final int MISSING_BOSS_GRACE_CHECKS = 2;
    private static final int DEAD_BOSS_GRACE_CHECKS = 3;
    /**
     * Maps scenario id to boss UUID to that boss's last seen state. It is held only in memory and
     * never written into the Scenario; tickWave rebuilds a missing entry whenever it finds the
     * entity.
     */
    private static final Map<UUID, Map<UUID, BossWatch>> WATCHES = new HashMap<>();
    /**
     * The server instance that the WATCHES entries belong to.
     */
    private static MinecraftServer activeRuntimeServer;

    /**
     * Snapshot of where a boss was and what it looked like, used to judge whether the area is
     * loaded and to recognise a replacement entity. It also carries the boss's fallback-melee
     * cooldown.
     */
    private static final class BossWatch {
        ResourceKey<Level> dimension;
        BlockPos position;
        ResourceLocation typeId;
        String customName = "";
        boolean constellation;
        /**
         * Counts tickWave checks, not game ticks. update resets it, so only consecutive failed
         * checks build toward the grace limits.
         */
        int missingTicks;
        /**
         * Game time at which the next fallback melee may fire. It starts at 0, so the first
         * readiness check passes.
         */
        long nextAttackTick;

        BossWatch(LivingEntity entity) {
            update(entity);
        }

        void update(LivingEntity entity) {
            this.dimension = entity.level().dimension();
            this.position = entity.blockPosition();
            this.typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            // An unnamed entity stores the empty string, and matchesReplacement's isBlank check
            // then skips name matching for it.
            this.customName = entity.getCustomName() == null ? "" : entity.getCustomName().getString();
            this.constellation = entity.getPersistentData().getBoolean(TAG_CONSTELLATION);
            this.missingTicks = 0;
        }

        /**
         * Returns true and pushes the cooldown forward only when it is due. For example, now = 100
         * with a cooldown of 18 sets the next tick to 118, so calls from 101 to 117 return false.
         * A cooldown of zero or less becomes 1.
         */
        boolean actionReady(long now, int cooldownTicks) {
            if (now < nextAttackTick) return false;
            nextAttackTick = now + Math.max(1, cooldownTicks);
            return true;
        }
    }

    private ScenarioBossManager() {}

    /**
     * A null server is ignored. When a different server instance is seen, every watch is cleared
     * so that UUID state left over from the previous server is not reused.
     */
    private static void ensureRuntimeServer(MinecraftServer server) {
        if (server == null) return;
        if (activeRuntimeServer != server) {
            WATCHES.clear();
            activeRuntimeServer = server;
        }
    }

    /**
     * True only for ELIMINATION scenarios whose objective is "bosses" and whose difficulty level
     * is at least A's level.
     */
    static boolean shouldSpawnWave(Scenario scenario) {
        return scenario.type == Scenario.Type.ELIMINATION
                && scenario.objective.equals("bosses")
                && scenario.difficulty.level >= Scenario.Difficulty.A.level;
    }

    /**
     * Spawns one entity of the given id, with no fallback. It returns 0 if the id cannot be
     * parsed, is unregistered, does not create a living entity, or is refused by the level. In
     * that case amount is still set to 1 and no message is sent.
     */
    static int spawnExact(ServerPlayer player, Scenario scenario, String rawId) {
        if (player == null || player.getServer() == null) return 0;
        ensureRuntimeServer(player.getServer());
        // Old tracking and watches are cleared first so that a previous wave's UUIDs cannot be
        // counted against this one.
        clearTracking(scenario);
        clearWatches(scenario);
        List<LivingEntity> spawned = new ArrayList<>();
        spawnRegistered(player, scenario, rawId, "Custom Scenario: " + displayName(rawId), 0, spawned);
        // amount never drops below 1, even when nothing spawned.
        scenario.amount = Math.max(1, spawned.size());
        scenario.progress = 0;
        // addTracked makes the first spawned boss the scenario's trackedEntity; every boss gets a
        // fresh watch.
        for (LivingEntity entity : spawned) {
            addTracked(scenario, entity.getUUID());
            watch(scenario, entity);
        }
        if (!spawned.isEmpty()) player.sendSystemMessage(Component.literal("The configured scenario boss has appeared: " + displayName(rawId) + ".").withStyle(ChatFormatting.DARK_RED));
        return spawned.size();
    }

    static int spawnWave(ServerPlayer player, Scenario scenario) {
        if (player == null || player.getServer() == null) return 0;
        ensureRuntimeServer(player.getServer());
        clearTracking(scenario);
        clearWatches(scenario);
        List<LivingEntity> spawned = new ArrayList<>();

        // Each case passes a spawn index that picks an offset slot. Only HISTORICAL uses more than
        // one, spawning three bosses in slots 0, 1 and 2.
        switch (scenario.difficulty) {
            case A -> {
                String selected = randomAvailable(player, A_GRADE);
                spawnRegisteredOrFallback(player, scenario, selected, "A-Grade Scenario: " + displayName(selected), 0, spawned);
            }
            case S -> {
                String selected = randomAvailable(player, S_GRADE);
                spawnRegisteredOrFallback(player, scenario, selected, "S-Grade Scenario: " + displayName(selected), 0, spawned);
            }
            case HISTORICAL -> {
                // The A and S picks are drawn before any spawn, and each comes from its own pool.
                String aBoss = randomAvailable(player, A_GRADE);
                String sBoss = randomAvailable(player, S_GRADE);
                spawnRegisteredOrFallback(player, scenario, LUMINOUS, "Historical Scenario: Luminous Valentine", 0, spawned);
                spawnRegisteredOrFallback(player, scenario, aBoss, "Historical Scenario: " + displayName(aBoss), 1, spawned);
                spawnRegisteredOrFallback(player, scenario, sBoss, "Historical Scenario: " + displayName(sBoss), 2, spawned);
            }
            // Narrative and mythical waves spawn a single constellation manifestation; the boolean
            // passed along selects the mythical stats.
            case NARRATIVE -> spawnConstellation(player, scenario, NARRATIVE.get(player.getRandom().nextInt(NARRATIVE.size())), false, 0, spawned);
            case MYTHICAL -> spawnConstellation(player, scenario, chooseMythicalConstellation(player), true, 0, spawned);
            default -> {
                // Other difficulties spawn no bosses.
            }
        }

        // A failed wave still ends with amount 1 and progress 0.
        scenario.amount = Math.max(1, spawned.size());
        scenario.progress = 0;
        for (LivingEntity entity : spawned) {
            addTracked(scenario, entity.getUUID());
            watch(scenario, entity);
        }
        // The message reports the actual number spawned; for example, a historical wave with one
        // failed slot says "Defeat all 2 targets".
        if (!spawned.isEmpty()) {
            player.sendSystemMessage(Component.literal("A hostile scenario boss wave has appeared. Defeat all " + spawned.size() + " target" + (spawned.size() == 1 ? "" : "s") + " before time expires.").withStyle(ChatFormatting.DARK_RED));
        } else {
            player.sendSystemMessage(Component.literal("The scenario boss wave could not form. A required boss id was missing and the fallback could not spawn.").withStyle(ChatFormatting.RED));
        }
        return spawned.size();
    }

    /**
     * Keeps only the registered candidates and picks one uniformly. For example, if only one of
     * two A-grade ids is registered, that one is always returned.
     */
    private static String randomAvailable(ServerPlayer player, List<String> candidates) {
        List<String> available = candidates.stream().filter(ScenarioBossManager::registered).toList();
        if (available.isEmpty()) return candidates.get(0);
        return available.get(player.getRandom().nextInt(available.size()));
    }

    /**
     * Known ids map to readable names; any other id is shown as is.
     */
    private static String displayName(String rawId) {
        return switch (rawId) {
            case "tensura_neb:rimuru_ogre_fight" -> "Rimuru";
            case "tensura:charybdis" -> "Charybdis";
            case "tensura_neb:carrion" -> "Carrion";
            case "tensura:hinata_sakaguchi" -> "Hinata Sakaguchi";
            case "tensura_neb:luminous_valentine" -> "Luminous Valentine";
            default -> rawId;
        };
    }

    /**
     * False when the id cannot be parsed as a resource location or has no entity type registered
     * under it.
     */
    private static boolean registered(String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /**
     * Creates, prepares and adds one entity of a registered type. It returns silently when the id
     * is invalid or the created entity is not a LivingEntity. The entity is added to output only
     * after the level accepts it, so callers can detect success by a change in output's size.
     */
    private static void spawnRegistered(ServerPlayer player, Scenario scenario, String rawId, String customName, int index, List<LivingEntity> output) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity created = type.create(player.serverLevel());
        if (!(created instanceof LivingEntity living)) return;
        // Position, name, tags and target are applied before the entity joins the level.
        prepareBoss(player, scenario, living, customName, index, false);
        if (player.serverLevel().addFreshEntity(living)) {
            // The existence storage is configured only once the entity is actually in the level.
            configureEventExistence(living);
            output.add(living);
        }
    }

    private static void spawnRegisteredOrFallback(ServerPlayer player, Scenario scenario, String rawId, String customName, int index, List<LivingEntity> output) {
        int before = output.size();
        spawnRegistered(player, scenario, rawId, customName, index, output);
        if (output.size() > before) return;
        // Only known optional bosses fall back to a hostile stand-in.
        if (!isKnownOptionalBoss(rawId)) return;
        spawnFallbackBoss(player, scenario, customName, index, output);
    }

    /**
     * The Charybdis and Hinata ids are not in this list, so if one of them is unregistered its
     * slot stays empty.
     */
    private static boolean isKnownOptionalBoss(String rawId) {
        return rawId != null && (
                rawId.equals("tensura_neb:rimuru_ogre_fight")
                        || rawId.equals("tensura_neb:carrion")
                        || rawId.equals(LUMINOUS)
                        || rawId.equals("tensura_neb:luminous")
        );
    }

    private static void spawnFallbackBoss(ServerPlayer player, Scenario scenario, String customName, int index, List<LivingEntity> output) {
        IronGolem fallback = EntityType.IRON_GOLEM.create(player.serverLevel());
        if (fallback == null) return;
        prepareBoss(player, scenario, fallback, customName + " [Fallback]", index, false);
        double hp = switch (scenario.difficulty) {
            case A -> 900.0;
            case S, HISTORICAL -> 1200.0;
            default -> 700.0;
        };
        setAttribute(fallback, Attributes.MAX_HEALTH, hp);
        setAttribute(fallback, TensuraAttributes.MAX_SPIRITUAL_HEALTH, hp * 2.0);
        setAttribute(fallback, Attributes.ATTACK_DAMAGE, scenario.difficulty.level >= Scenario.Difficulty.S.level ? 160.0 : 110.0);
        setAttribute(fallback, Attributes.ARMOR, 28.0);
        setAttribute(fallback, Attributes.ARMOR_TOUGHNESS, 16.0);
        setAttribute(fallback, Attributes.MOVEMENT_SPEED, 0.40);
        setAttribute(fallback, Attributes.FOLLOW_RANGE, 128.0);
        setAttribute(fallback, Attributes.KNOCKBACK_RESISTANCE, 1.0);
        // An amplifier of 1 means Resistance II; Integer.MAX_VALUE as the duration makes it last
        // for the whole fight.
        fallback.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1));
        // Health is refilled after the max health attribute is raised, so the golem starts at full
        // 900 or 1200 health.
        fallback.setHealth(fallback.getMaxHealth());
        if (player.serverLevel().addFreshEntity(fallback)) {
            configureEventExistence(fallback);
            IExistence existence = TensuraStorages.getExistenceFrom(fallback);
            // Spiritual health is written into the existence storage after joining, matching the
            // doubled maximum set above.
            existence.setSpiritualHealth(hp * 2.0);
            existence.markDirty();
            output.add(fallback);
        }
    }

    /**
     * Spawns a constellation manifestation with tiered stats. The Secretive Plotter gets 50000
     * health, 75000 spiritual health and 1e9 EP. Other mythical constellations get 10000, 15000
     * and 4e7; narrative ones get 4000, 7500 and 1.2e7. The Plotter only arrives through the
     * mythical path, so it also gets the mythical armor and speed.
     */
    private static void spawnConstellation(ServerPlayer player, Scenario scenario, NpcConstellation constellation, boolean mythical, int index, List<LivingEntity> output) {
        ConstellationManifestationEntity living = ModEntities.CONSTELLATION_MANIFESTATION.get().create(player.serverLevel());
        if (living == null) return;
        living.setConstellationId(constellation.id());
        prepareBoss(player, scenario, living, (mythical ? "Mythical" : "Narrative") + " Scenario: " + constellation.displayName(), index, true);
        boolean plotter = constellation == NpcConstellation.SECRETIVE_PLOTTER;
        double hp = plotter ? 50000.0 : mythical ? 10000.0 : 4000.0;
        double spiritualHp = plotter ? 75000.0 : mythical ? 15000.0 : 7500.0;
        double ep = plotter ? 1_000_000_000.0 : mythical ? 40_000_000.0 : 12_000_000.0;
        setAttribute(living, Attributes.MAX_HEALTH, hp);
        setAttribute(living, TensuraAttributes.MAX_SPIRITUAL_HEALTH, spiritualHp);
        // The melee fallback in tickWave deals fixed amounts through ConstellationDamageHelper
        // rather than this attribute.
        setAttribute(living, Attributes.ATTACK_DAMAGE, 1.0);
        setAttribute(living, Attributes.ARMOR, mythical ? 30.0 : 20.0);
        setAttribute(living, Attributes.ARMOR_TOUGHNESS, mythical ? 20.0 : 10.0);
        setAttribute(living, Attributes.MOVEMENT_SPEED, mythical ? 0.42 : 0.36);
        setAttribute(living, Attributes.FOLLOW_RANGE, 96.0);
        setAttribute(living, Attributes.KNOCKBACK_RESISTANCE, 1.0);
        living.setHealth(living.getMaxHealth());
        // The amplifier is 1 (Resistance II) for mythical bosses and 0 (Resistance I) for
        // narrative ones.
        living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, mythical ? 1 : 0));
        if (player.serverLevel().addFreshEntity(living)) {
            // Spiritual defense, energy pools and existence data are set only after the level
            // accepts the entity; a rejected entity is never added to output.
            ConstellationDefenseHelper.applyGradeSpiritualDefense(living, mythical ? NpcConstellation.Grade.MYTH : NpcConstellation.Grade.NARRATIVE);
            EnergyHelper.setBaseMaxEP(living, ep);
            EnergyHelper.setMaxMagicule(living, mythical ? 100_000_000.0 : 30_000_000.0);
            EnergyHelper.setMaxAura(living, mythical ? 50_000_000.0 : 15_000_000.0);
            IExistence existence = TensuraStorages.getExistenceFrom(living);
            existence.setEP(ep);
            // Magicule and aura are filled to the maximums set just above: 1e8 and 5e7 for
            // mythical bosses, 3e7 and 1.5e7 for narrative ones.
            existence.setMagicule(EnergyHelper.getMaxMagicule(living));
            existence.setAura(EnergyHelper.getMaxAura(living));
            existence.setSpiritualHealth(spiritualHp);
            existence.setSkippingEPDrop(true);
            existence.setSpawnType(MobSpawnType.EVENT);
            existence.markDirty();
            living.setHealth(living.getMaxHealth());
            // Combat state is prepared last, once stats and energy are final; tickWave later calls
            // ConstellationBossCombat.tick with the same entity.
            ConstellationBossCombat.prepare(living, constellation);
            output.add(living);
        }
    }

    /**
     * Places and tags a boss before it joins the level. For channel scenarios, an online sponsor
     * player is checked first, then an NPC dokkaebi with the sponsor's UUID. Either one is used
     * only if it is in the very same level object as the owner; otherwise the owner's position is
     * the anchor.
     */
    private static void prepareBoss(ServerPlayer player, Scenario scenario, LivingEntity living, String customName, int index, boolean constellation) {
        // Channel scenarios spawn around the sponsoring dokkaebi when it shares the
        // player's level; otherwise the player is the anchor.
        BlockPos origin = player.blockPosition();
        if (scenario.channelScenario && scenario.sponsor != null && player.getServer() != null) {
            ServerPlayer playerDokkaebi = player.getServer().getPlayerList().getPlayer(scenario.sponsor);
            NpcDokkaebiEntity npcDokkaebi = NpcDokkaebiManager.find(player.getServer(), scenario.sponsor);
            if (playerDokkaebi != null && playerDokkaebi.level() == player.level()) {
                origin = playerDokkaebi.blockPosition();
            } else if (npcDokkaebi != null && npcDokkaebi.level() == player.level()) {
                origin = npcDokkaebi.blockPosition();
            }
        }
        // Channel scenarios use the tighter ring around the anchor.
        Vec3 spawn = spawnPosition(player.serverLevel(), origin, index, scenario.channelScenario);
        living.moveTo(spawn.x, spawn.y, spawn.z, player.getYRot(), 0.0f);
        living.setCustomName(Component.literal(customName));
        living.setCustomNameVisible(true);
        // These tags are what later lookups and replacement matching rely on; the scenario id lets
        // matchesReplacement accept the entity even after its UUID has changed.
        living.getPersistentData().putBoolean(TAG_SCENARIO_BOSS, true);
        living.getPersistentData().putUUID(TAG_SCENARIO_ID, scenario.id);
        living.getPersistentData().putUUID(TAG_OWNER, player.getUUID());
        living.getPersistentData().putBoolean(TAG_CONSTELLATION, constellation);
        if (living instanceof Mob mob) {
            // Persistence stops the boss from despawning by distance, and its first target is the
            // owner.
            mob.setPersistenceRequired();
            mob.setTarget(player);
        }
    }

    /**
     * Marks the entity's existence data as an event spawn that skips EP drops, then flags it dirty
     * so the change is saved.
     */
    private static void configureEventExistence(LivingEntity living) {
        IExistence existence = TensuraStorages.getExistenceFrom(living);
        existence.setSpawnType(MobSpawnType.EVENT);
        existence.setSkippingEPDrop(true);
        existence.markDirty();
    }

    /**
     * Example: with origin (100, 64, 200), index 1 and no dokkaebi, the offset is (-18, 0), giving
     * x = 82 and z = 200. y is the heightmap height there plus one, clamped to between minBuild+2
     * and maxBuild-3, and the result is centered at (82.5, y, 200.5).
     */
    private static Vec3 spawnPosition(ServerLevel level, BlockPos origin, int index, boolean atDokkaebi) {
        // The dokkaebi ring has the same eight slots at distances 5 and 7, indexed with the same
        // modulo 8 as OFFSETS.
        int[] offset = atDokkaebi
                ? new int[][]{{5,0},{-5,0},{0,5},{0,-5},{7,7},{-7,7},{7,-7},{-7,-7}}[index % OFFSETS.length]
                : OFFSETS[index % OFFSETS.length];
        int x = origin.getX() + offset[0];
        int z = origin.getZ() + offset[1];
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        y = Math.max(level.getMinBuildHeight() + 2, Math.min(level.getMaxBuildHeight() - 3, y + 1));
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    /**
     * One monitoring pass over the tracked bosses. Living bosses are retargeted and attack; dead
     * or missing ones either get a replacement or count toward their grace limit. It returns the
     * number of bosses confirmed gone during this pass.
     */
    static int tickWave(ServerPlayer owner, Scenario scenario) {
        if (owner.getServer() == null) return 0;
        MinecraftServer server = owner.getServer();
        // Cooldowns all use the overworld clock, so bosses in any dimension share one time base.
        long now = server.overworld().getGameTime();
        int defeated = 0;
        // Iterates over a copy because removeTracked and replaceTracked rewrite the scenario's
        // tracking string during the loop.
        for (UUID id : new ArrayList<>(tracked(scenario))) {
            Entity found = find(owner, id);
            BossWatch watch = watchMap(scenario).get(id);
            if (found instanceof LivingEntity entity) {
                // Rebuilds a watch that is absent, for example after WATCHES was cleared for a new
                // server instance.
                if (watch == null) {
                    watch(scenario, entity);
                    watch = watchMap(scenario).get(id);
                }
                if (entity.isAlive() && !entity.isDeadOrDying()) {
                    // Seeing the boss alive refreshes its snapshot and resets missingTicks,
                    // including a count raised by notePotentialDeath.
                    watch.update(entity);
                    if (entity instanceof Mob mob) {
                        if (entity instanceof ConstellationManifestationEntity constellationEntity) {
                            ManifestationManager.tickExternalConstellationPresentation(constellationEntity, constellationEntity.getConstellationId());
                        }
                        // The target is the nearest living survival or adventure player in the
                        // boss's level within 72 blocks, compared by squared distance. It need not
                        // be the owner.
                        ServerPlayer target = server.getPlayerList().getPlayers().stream()
                                .filter(player -> player.level() == entity.level())
                                .filter(player -> !player.isSpectator() && !player.isCreative() && player.isAlive() && !player.isDeadOrDying())
                                .filter(player -> entity.distanceToSqr(player) <= 72.0 * 72.0)
                                .min(Comparator.comparingDouble(entity::distanceToSqr))
                                .orElse(null);
                        // With no player in range, the boss gets no movement or attack this pass,
                        // and its liveness counts are left untouched.
                        if (target == null) continue;
                        mob.setTarget(target);
                        // The boss only paths toward the target beyond 3.5 blocks, at speed
                        // modifier 1.35 in mythical waves and 1.18 otherwise.
                        if (entity.distanceToSqr(target) > 3.5 * 3.5) {
                            mob.getNavigation().moveTo(target, scenario.difficulty == Scenario.Difficulty.MYTHICAL ? 1.35 : 1.18);
                        }
                        // Fallback melee cooldown in game ticks: 12 in mythical waves, 18
                        // otherwise.
                        int attackDelay = scenario.difficulty == Scenario.Difficulty.MYTHICAL ? 12 : 18;

                        // A handled special action takes the turn; otherwise fall through
                        // to the direct melee fallback.
                        if (entity instanceof ConstellationManifestationEntity constellationEntity
                                && ConstellationBossCombat.tick(constellationEntity,
                                target,
                                now,
                                scenario.difficulty == Scenario.Difficulty.MYTHICAL ? 180.0f : 70.0f)) {
                            // The special action used this pass, so the melee fallback is skipped.
                            continue;
                        }

                        // Read afresh from the map and null-checked before use.
                        BossWatch currentWatch = watchMap(scenario).get(id);
                        // Only constellation-tagged bosses get this direct hit, and only within
                        // 4.5 blocks with the cooldown ready; other bosses rely on their own AI
                        // for damage.
                        if (entity.getPersistentData().getBoolean(TAG_CONSTELLATION)
                                && entity.distanceToSqr(target) <= 4.5 * 4.5
                                && currentWatch != null
                                && currentWatch.actionReady(now, attackDelay)) {
                            // Example: a mythical Secretive Plotter hits for 90 × 5 = 450, while a
                            // narrative boss hits for 40.
                            float damage = scenario.difficulty == Scenario.Difficulty.MYTHICAL ? 90.0f : 40.0f;
                            // Secretive Plotter deals five times the fallback melee damage.
                            if (entity instanceof ConstellationManifestationEntity constellationEntity
                                    && NpcConstellation.byIdOrName(constellationEntity.getConstellationId())
                                    .filter(value -> value == NpcConstellation.SECRETIVE_PLOTTER)
                                    .isPresent()) {
                                damage *= 5.0f;
                            }
                            ConstellationDamageHelper.deal(mob, target, damage, true);

                        }
                    }
                    continue;
                }

                // The boss is found but dead, so the search looks for a living entity that stands
                // in for it before counting the kill.
                LivingEntity replacement = watch == null ? null : findReplacement(owner, scenario, id, watch);
                if (replacement != null) {
                    replaceTracked(owner, scenario, id, replacement);
                    continue;
                }
                // Example: a boss marked by notePotentialDeath starts at 1, and is counted on the
                // second dead check when it reaches 3. Without that mark, it is counted on the
                // third check.
                if (watch != null) watch.missingTicks++;
                if (watch == null || watch.missingTicks >= DEAD_BOSS_GRACE_CHECKS) {
                    // The constellation presentation is released before tracking and the watch are
                    // dropped.
                    ManifestationManager.releaseExternalConstellationPresentation(id, server);
                    removeTracked(scenario, id);
                    forgetWatch(scenario, id);
                    defeated++;
                }
                continue;
            }

            // A missing UUID counts as defeated only once the watch's last known area is
            // loaded and no matching replacement can be found there.
            LivingEntity replacement = watch == null ? null : findReplacement(owner, scenario, id, watch);
            // A replacement takes over the old slot and is not counted as a kill.
            if (replacement != null) {
                replaceTracked(owner, scenario, id, replacement);
            } else if (watch != null && watchAreaLoaded(server, watch)) {
                // Only a loaded area can confirm absence. Example: two checks in a row with the
                // area loaded and nothing found reach MISSING_BOSS_GRACE_CHECKS, and the boss is
                // counted.
                watch.missingTicks++;
                if (watch.missingTicks >= MISSING_BOSS_GRACE_CHECKS) {
                    ManifestationManager.releaseExternalConstellationPresentation(id, server);
                    removeTracked(scenario, id);
                    forgetWatch(scenario, id);
                    defeated++;
                }
            } else if (watch != null) {
                // The area is unloaded, so the count restarts; a boss in unloaded chunks is never
                // counted as defeated.
                watch.missingTicks = 0;
            }
        }
        return defeated;
    }

    /**
     * Creates an empty inner map on first access, so even a plain lookup leaves an entry for the
     * scenario.
     */
    private static Map<UUID, BossWatch> watchMap(Scenario scenario) {
        return WATCHES.computeIfAbsent(scenario.id, ignored -> new HashMap<>());
    }

    private static void watch(Scenario scenario, LivingEntity entity) {
        watchMap(scenario).put(entity.getUUID(), new BossWatch(entity));
    }

    /**
     * Drops the scenario's whole entry once its last watch is removed.
     */
    static void forgetWatch(Scenario scenario, UUID id) {
        Map<UUID, BossWatch> watches = WATCHES.get(scenario.id);
        if (watches == null) return;
        watches.remove(id);
        if (watches.isEmpty()) WATCHES.remove(scenario.id);
    }

    /**
     * Marks a wave target as possibly dead. This creates a watch entry so
     * {@link #tickWave(ServerPlayer, Scenario)} waits for the grace checks and
     * searches for a replacement before counting the kill.
     */
    static void notePotentialDeath(Scenario scenario, LivingEntity entity) {
        // Null inputs are ignored. Raising missingTicks to at least 1 means that one grace check
        // is already spent when tickWave next finds the boss dead.
        if (scenario == null || entity == null) return;
        if (entity.getServer() != null) ensureRuntimeServer(entity.getServer());
        BossWatch watch = watchMap(scenario).computeIfAbsent(entity.getUUID(), ignored -> new BossWatch(entity));
        watch.missingTicks = Math.max(1, watch.missingTicks);
    }

    /**
     * Drops every watch for the scenario at once; it is used before a new wave spawns and during
     * cleanup.
     */
    private static void clearWatches(Scenario scenario) {
        WATCHES.remove(scenario.id);
    }

    /**
     * False when the snapshot has no dimension or position, the level is gone, or the chunk
     * holding the last position is not loaded.
     */
    private static boolean watchAreaLoaded(MinecraftServer server, BossWatch watch) {
        if (watch.dimension == null || watch.position == null) return false;
        ServerLevel level = server.getLevel(watch.dimension);
        return level != null && level.hasChunkAt(watch.position);
    }

    /**
     * Searches a box reaching 18 blocks in each direction from the center of the last known block,
     * which only works while that chunk is loaded. It skips the missing UUID and anything already
     * tracked, and returns the matching candidate nearest the center.
     */
    private static LivingEntity findReplacement(ServerPlayer owner, Scenario scenario, UUID missingId, BossWatch watch) {
        MinecraftServer server = owner.getServer();
        if (server == null || watch.dimension == null || watch.position == null) return null;
        ServerLevel level = server.getLevel(watch.dimension);
        if (level == null || !level.hasChunkAt(watch.position)) return null;
        Vec3 center = new Vec3(watch.position.getX() + 0.5, watch.position.getY() + 0.5, watch.position.getZ() + 0.5);
        AABB search = new AABB(center, center).inflate(18.0);
        Set<UUID> tracked = tracked(scenario);
        return level.getEntitiesOfClass(LivingEntity.class, search, candidate ->
                        candidate.isAlive() && !candidate.isDeadOrDying()
                                && !candidate.getUUID().equals(missingId)
                                && !tracked.contains(candidate.getUUID())
                                && matchesReplacement(candidate, scenario, watch))
                .stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(center)))
                .orElse(null);
    }

    /**
     * Tries three checks in order: the scenario tag, then an exact custom name ignoring case, then
     * type or family for recently joined entities.
     */
    private static boolean matchesReplacement(LivingEntity candidate, Scenario scenario, BossWatch watch) {
        CompoundTag tag = candidate.getPersistentData();
        // An entity tagged with this scenario's id always matches.
        if (tag.hasUUID(TAG_SCENARIO_ID) && scenario.id.equals(tag.getUUID(TAG_SCENARIO_ID))) return true;
        String name = candidate.getCustomName() == null ? "" : candidate.getCustomName().getString();
        // The name check applies only when the watched boss had a non-blank name.
        if (!watch.customName.isBlank() && watch.customName.equalsIgnoreCase(name)) return true;
        // For the first 100 ticks after joining, a boss of the same type or family in the
        // search box counts as the same target; later spawns must match the tag or name.
        if (candidate.tickCount <= 100 && watch.typeId != null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType());
            if (watch.typeId.equals(id)) return true;
            String expected = watch.typeId.getPath();
            String actual = id == null ? "" : id.getPath();
            return sameBossFamily(expected, actual);
        }
        return false;
    }

    /**
     * Compares registry path substrings. The orc lord and orc disaster paths count as one family,
     * and any two paths sharing one of the listed words match. For example, "carrion" matches any
     * path containing "carrion".
     */
    private static boolean sameBossFamily(String expected, String actual) {
        if ((expected.contains("orc_lord") || expected.contains("orc_disaster"))
                && (actual.contains("orc_lord") || actual.contains("orc_disaster"))) {
            return true;
        }
        String[] families = {"rimuru", "carrion", "luminous", "hinata", "charybdis"};
        for (String family : families) {
            if (expected.contains(family) && actual.contains(family)) return true;
        }
        return false;
    }

    /**
     * The old watch is read before forgetWatch discards it, so its name and constellation flag can
     * carry over. The replacement gets the scenario, owner and constellation tags, the old name if
     * it has none of its own, persistence and event-spawn existence, and then a fresh watch.
     */
    private static void replaceTracked(ServerPlayer owner, Scenario scenario, UUID oldId, LivingEntity replacement) {
        MinecraftServer server = owner.getServer();
        if (server == null) return;
        BossWatch oldWatch = watchMap(scenario).get(oldId);
        ManifestationManager.releaseExternalConstellationPresentation(oldId, server);
        removeTracked(scenario, oldId);
        forgetWatch(scenario, oldId);

        CompoundTag tag = replacement.getPersistentData();
        tag.putBoolean(TAG_SCENARIO_BOSS, true);
        tag.putUUID(TAG_SCENARIO_ID, scenario.id);
        tag.putUUID(TAG_OWNER, owner.getUUID());
        // The replacement is a constellation if it is a manifestation itself or the entity it
        // replaces was one, so the melee fallback keeps applying.
        boolean constellation = replacement instanceof ConstellationManifestationEntity
                || (oldWatch != null && oldWatch.constellation);
        tag.putBoolean(TAG_CONSTELLATION, constellation);
        if (oldWatch != null && !oldWatch.customName.isBlank() && replacement.getCustomName() == null) {
            replacement.setCustomName(Component.literal(oldWatch.customName));
            replacement.setCustomNameVisible(true);
        }
        if (replacement instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        configureEventExistence(replacement);
        addTracked(scenario, replacement.getUUID());
        watch(scenario, replacement);
    }

    /**
     * Ends the wave. TAG_CLEANUP is set first so that death hooks can recognise this removal.
     * Historical bosses are always discarded. On failure other living bosses are killed, and
     * discarded if the kill leaves them alive; on success they are discarded. Bosses that cannot
     * be found are skipped, but all tracking and watches are cleared regardless.
     */
    static void cleanup(ServerPlayer owner, Scenario scenario, boolean failed) {
        for (UUID id : tracked(scenario)) {
            // The presentation is released even when the entity itself cannot be found.
            ManifestationManager.releaseExternalConstellationPresentation(id, owner.getServer());
            Entity entity = find(owner, id);
            if (entity == null) continue;
            entity.getPersistentData().putBoolean(TAG_CLEANUP, true);
            // Historical scenario bosses are always removed outright, even on failure.
            if (scenario.difficulty == Scenario.Difficulty.HISTORICAL) {
                entity.discard();
                continue;
            }
            if (failed && entity instanceof LivingEntity living) {
                living.kill();
                if (living.isAlive()) living.discard();
            } else {
                entity.discard();
            }
        }
        clearTracking(scenario);
        clearWatches(scenario);
    }

    /**
     * True only when the boss flag was set by prepareBoss or replaceTracked.
     */
    static boolean isScenarioBoss(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TAG_SCENARIO_BOSS);
    }

    static boolean isCleanupDeath(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TAG_CLEANUP);
    }

    /**
     * Returns null for entities that carry no scenario tag; ownerId below works the same way for
     * the owner tag.
     */
    static UUID scenarioId(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.hasUUID(TAG_SCENARIO_ID) ? tag.getUUID(TAG_SCENARIO_ID) : null;
    }

    static UUID ownerId(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
    }

    /**
     * Also matches the single trackedEntity field, which tracked() merges in as well.
     */
    static boolean contains(Scenario scenario, UUID id) {
        return tracked(scenario).contains(id) || (scenario.trackedEntity != null && scenario.trackedEntity.equals(id));
    }

    /**
     * Rewrites the joined string without the id. If the removed id was trackedEntity, that field
     * becomes null and no other id is promoted to it.
     */
    static void removeTracked(Scenario scenario, UUID id) {
        Set<UUID> ids = tracked(scenario);
        ids.remove(id);
        scenario.trackedEntities = join(ids);
        if (id.equals(scenario.trackedEntity)) scenario.trackedEntity = null;
    }

    /**
     * Parses the semicolon list into a new insertion-ordered set, skipping blank and malformed
     * entries, and adds trackedEntity if it is not already present. Changes to the returned set do
     * not reach the scenario until they are joined back.
     */
    static Set<UUID> tracked(Scenario scenario) {
        Set<UUID> result = new LinkedHashSet<>();
        if (scenario.trackedEntities != null && !scenario.trackedEntities.isBlank()) {
            for (String value : scenario.trackedEntities.split(";")) {
                try {
                    if (!value.isBlank()) result.add(UUID.fromString(value));
                } catch (IllegalArgumentException ignored) {
                    // Skip malformed entries.
                }
            }
        }
        if (scenario.trackedEntity != null) result.add(scenario.trackedEntity);
        return result;
    }

    /**
     * Duplicates collapse in the set. The first id added while trackedEntity is null becomes
     * trackedEntity.
     */
    private static void addTracked(Scenario scenario, UUID id) {
        Set<UUID> ids = tracked(scenario);
        ids.add(id);
        scenario.trackedEntities = join(ids);
        if (scenario.trackedEntity == null) scenario.trackedEntity = id;
    }

    /**
     * Two ids a and b give "a;b", and an empty set gives "".
     */
    private static String join(Set<UUID> ids) {
        return ids.stream().map(UUID::toString).reduce((a, b) -> a + ";" + b).orElse("");
    }

    /**
     * Leaves an empty tracking string, which tracked() reads back as an empty set.
     */
    private static void clearTracking(Scenario scenario) {
        scenario.trackedEntity = null;
        scenario.trackedEntities = "";
    }

    /**
     * Checks every loaded level and returns null when the UUID is not loaded anywhere; callers
     * treat null as a missing boss.
     */
    private static Entity find(ServerPlayer owner, UUID id) {
        if (owner.getServer() == null) return null;
        for (ServerLevel level : owner.getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Entities that lack the attribute keep their defaults, and no error is raised.
     */
    private static void setAttribute(LivingEntity living, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = living.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }
}
