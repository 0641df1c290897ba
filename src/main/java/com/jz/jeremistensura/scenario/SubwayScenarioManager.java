/*
 * Runs the server-side flow of a six-station subway scenario in the shared arena dimension.
 * Players enter through a surface portal and are placed at a station. The shared run then moves
 * through the phases gathering, election, struggle and final, and returns to idle or complete. The
 * server tick drives each phase once per second. Event hooks for skills, damage, death, block and
 * entity interaction, and login or respawn feed the same persisted SubwayScenarioData, whose phase
 * string, station states and player states are read and written throughout. Per-player return
 * points, flag holding and King titles live in a copied compound tag, which must be written back
 * with savePlayerData after every change. Station NPCs, marker enemies and the final boss are told
 * apart by persistent-data tags and the current run id.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.item.DokkaebiMysteryBoxItem;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;
import com.mojang.logging.LogUtils;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated. The skill hooks that seal Ultimate skills only run after init has been called.
 */
public final class SubwayScenarioManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The subway shares its dimension with the World Scenario arena. The final fight is staged
     * near the dimension's origin, far from the subway block at 8192. That is why subway checks
     * test both the dimension and SUBWAY_BOUNDS, and why the final-boss searches use a separate
     * box around the origin.
     */
    public static final ResourceKey<Level> DIMENSION = WorldScenarioManager.WORLD_SCENARIO_ARENA;
    private static final ResourceLocation SUBWAY_TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "subway_main");
    /**
     * Every station, marker and chest position below is stored relative to this origin and
     * converted with world(). Moving the origin moves the whole layout without editing the lists.
     */
    public static final BlockPos SUBWAY_ORIGIN = new BlockPos(8192, 32, 8192);
    private static final int SIZE_X = 572;
    private static final int SIZE_Y = 71;
    private static final int SIZE_Z = 841;
    /**
     * Structure footprint plus a two-block margin on every side. For example, x runs from 8190 to
     * 8192 + 572 + 2 = 8766, y from 30 to 105, and z from 8190 to 9035. The box is used for the
     * inside-subway test, block protection and every entity query over the subway.
     */
    private static final AABB SUBWAY_BOUNDS = new AABB(
            SUBWAY_ORIGIN.getX() - 2, SUBWAY_ORIGIN.getY() - 2, SUBWAY_ORIGIN.getZ() - 2,
            SUBWAY_ORIGIN.getX() + SIZE_X + 2, SUBWAY_ORIGIN.getY() + SIZE_Y + 2, SUBWAY_ORIGIN.getZ() + SIZE_Z + 2);

    /**
     * Durations are in game ticks at 20 per second. Gathering is 6000 ticks (5 min) and a flag
     * hold is 600 (30 s). The struggle lasts 144000 (2 h) and the King's Road checkpoint is 36000
     * (30 min). The final lasts 24000 (20 min) and a marker cooldown is 4800 (4 min). All of them
     * are compared against overworld game time.
     */
    private static final long GATHER_TIME = 20L * 60L * 5L;
    private static final long FLAG_HOLD_TIME = 20L * 30L;
    private static final long STRUGGLE_TIME = 20L * 60L * 60L * 2L;
    private static final long KING_CHECKPOINT = 20L * 60L * 30L;
    private static final long FINAL_TIME = 20L * 60L * 20L;
    private static final long MARKER_RESPAWN = 20L * 60L * 4L;
    /**
     * Target roster size per station. ensureStationContent trims extra NPCs down to this number
     * and spawns new ones up to it.
     */
    private static final int STATION_NPC_COUNT = 5;
    /**
     * Squared distances, so marker groups spawn when a participant is within 5 blocks and are
     * discarded once the nearest one is 15 or more blocks away. The gap between the two keeps a
     * group from flickering in and out at a single radius.
     */
    private static final double MARKER_SPAWN_DISTANCE_SQ = 25.0D;
    private static final double MARKER_DESPAWN_DISTANCE_SQ = 225.0D;

    /**
     * Chest slots 12 and 13 of this container receive one random mystery box each, once per world.
     */
    private static final BlockPos SUBWAY_LOOT_CHEST = new BlockPos(445, 2, 7);

    /**
     * Keys written into entity persistent data. Cleanup, targeting, friendly-fire checks and the
     * arena entity filter all recognise scenario actors by these keys, so renaming one orphans
     * entities that are already tagged.
     */
    public static final String TAG_SUBWAY_NPC = "JeremisSubwayNpc";
    public static final String TAG_SUBWAY_ENEMY = "JeremisSubwayEnemy";
    public static final String TAG_SUBWAY_MARKER = "JeremisSubwayMarker";
    public static final String TAG_STATION = "JeremisSubwayStation";
    public static final String TAG_RUN = "JeremisSubwayRun";
    public static final String TAG_BEHAVIOR = "JeremisSubwayBehavior";
    public static final String TAG_FLAG = "JeremisSubwayFlag";
    public static final String TAG_FINAL_BOSS = "JeremisSubwayFinalBoss";
    public static final String TAG_OBEDIENT_OWNER = "JeremisSubwayObedientOwner";

    /**
     * Player data is nested as root → PlayerPersisted → JeremisSubway. The keys below live in that
     * innermost compound, read through playerData and written through savePlayerData.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String PLAYER_DATA = "JeremisSubway";
    private static final String ACTIVE = "Active";
    private static final String RETURN_DIMENSION = "ReturnDimension";
    private static final String PORTAL_COOLDOWN = "PortalCooldown";
    private static final String HOLDING_STATION = "HoldingStation";
    private static final String HOLDING_SINCE = "HoldingSince";
    private static final String HOLDING_DAMAGE = "HoldingDamage";
    private static final String HAD_MAYFLY = "HadMayfly";

    /**
     * Index i holds station i + 1. The centre block is the flagpole, and the white banner sits one
     * block above it. STATION_SPAWNS is a parallel list of arrival points, so both lists must keep
     * the same order and length of six.
     */
    private static final List<BlockPos> STATION_CENTERS = List.of(
            new BlockPos(259, 47, 246),
            new BlockPos(51, 47, 463),
            new BlockPos(264, 47, 540),
            new BlockPos(459, 47, 788),
            new BlockPos(559, 47, 532),
            new BlockPos(433, 47, 344));
    private static final List<BlockPos> STATION_SPAWNS = List.of(
            new BlockPos(289, 48, 246),
            new BlockPos(18, 48, 462),
            new BlockPos(264, 48, 552),
            new BlockPos(458, 48, 755),
            new BlockPos(560, 48, 562),
            new BlockPos(433, 48, 344));

    /**
     * Marker lists are indexed to form keys such as "copper:3". Respawn times are stored under
     * those keys in the run data, so reordering a list reassigns stored cooldowns to different
     * positions.
     */
    private static final List<BlockPos> GOLD_MARKERS = List.of(new BlockPos(451, 1, 11));
    private static final List<BlockPos> REDSTONE_MARKERS = List.of(
            new BlockPos(56, 43, 433), new BlockPos(158, 43, 269), new BlockPos(158, 43, 433),
            new BlockPos(163, 43, 614), new BlockPos(243, 43, 614), new BlockPos(244, 43, 424),
            new BlockPos(431, 43, 619), new BlockPos(435, 43, 817), new BlockPos(452, 43, 418),
            new BlockPos(454, 43, 88), new BlockPos(454, 43, 129), new BlockPos(454, 43, 160),
            new BlockPos(454, 43, 185), new BlockPos(454, 43, 224), new BlockPos(454, 43, 271),
            new BlockPos(535, 43, 268), new BlockPos(538, 43, 562));
    private static final List<BlockPos> COPPER_MARKERS = List.of(
            new BlockPos(105, 43, 433), new BlockPos(158, 43, 320), new BlockPos(158, 43, 352),
            new BlockPos(158, 43, 393), new BlockPos(158, 43, 459), new BlockPos(158, 43, 493),
            new BlockPos(158, 43, 534), new BlockPos(158, 43, 575), new BlockPos(184, 43, 267),
            new BlockPos(200, 43, 267), new BlockPos(240, 43, 267), new BlockPos(241, 43, 469),
            new BlockPos(242, 43, 559), new BlockPos(272, 43, 267), new BlockPos(284, 43, 421),
            new BlockPos(292, 43, 617), new BlockPos(298, 43, 267), new BlockPos(321, 43, 420),
            new BlockPos(334, 43, 617), new BlockPos(337, 43, 267), new BlockPos(358, 43, 617),
            new BlockPos(363, 43, 421), new BlockPos(364, 43, 267), new BlockPos(389, 43, 267),
            new BlockPos(391, 43, 617), new BlockPos(404, 43, 421), new BlockPos(413, 43, 267),
            new BlockPos(435, 43, 676), new BlockPos(435, 43, 726), new BlockPos(435, 43, 777),
            new BlockPos(454, 43, 305), new BlockPos(454, 43, 363), new BlockPos(505, 43, 267),
            new BlockPos(538, 43, 303), new BlockPos(538, 43, 344), new BlockPos(538, 43, 399),
            new BlockPos(538, 43, 469), new BlockPos(538, 43, 521));
    private static final List<BlockPos> COAL_MARKERS = List.of(
            new BlockPos(449, 3, 81), new BlockPos(451, 4, 112), new BlockPos(450, 5, 96),
            new BlockPos(459, 5, 89), new BlockPos(465, 5, 75), new BlockPos(467, 5, 106),
            new BlockPos(470, 5, 86), new BlockPos(437, 6, 61), new BlockPos(443, 6, 73),
            new BlockPos(437, 7, 30), new BlockPos(438, 7, 45), new BlockPos(462, 7, 67),
            new BlockPos(461, 8, 53), new BlockPos(462, 8, 34), new BlockPos(469, 8, 100));

    /**
     * Each title becomes a menu token by lowercasing it and replacing spaces with underscores, for
     * example "king_of_sacrifice". handlePopup reverses the mapping with the same transform, so
     * titles must stay distinct after that change. "King of No Killing" has extra karma and
     * resurrection rules.
     */
    private static final List<String> KING_TITLES = List.of(
            "King of No Killing",
            "King of Solitude",
            "King of Vengeance",
            "King of Sacrifice",
            "King of Hypocrisy");

    /**
     * initialized stops the skill listeners from being registered twice. generating stops
     * generateSubway from starting a second placement while one is already in progress.
     */
    private static boolean initialized;
    private static boolean generating;

    private SubwayScenarioManager() {
    }

    /**
     * Idempotent: later calls return at once, so each listener is attached a single time.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(SubwayScenarioManager::blockUltimateActivation);
        SkillEvents.TOGGLE_SKILL.register(SubwayScenarioManager::blockUltimateToggle);
    }

    private static EventResult blockUltimateActivation(Changeable<ManasSkillInstance> selected,
                                                       LivingEntity actor, int heldTicks, int mode) {
        return denyUltimate(selected, actor);
    }

    private static EventResult blockUltimateToggle(Changeable<ManasSkillInstance> selected, LivingEntity actor) {
        return denyUltimate(selected, actor);
    }

    /**
     * Shared by the activate and toggle hooks. The hook passes for non-players, for players
     * outside the active run and for empty selections. It interrupts with false, cancelling the
     * use, only when the selected skill is a Tensura Skill of type ULTIMATE, and it shows the
     * reason on the action bar.
     */
    private static EventResult denyUltimate(Changeable<ManasSkillInstance> selected, LivingEntity actor) {
        if (!(actor instanceof ServerPlayer player) || !isActiveParticipant(player)
                || selected == null || selected.isEmpty()) {
            return EventResult.pass();
        }
        ManasSkillInstance instance = selected.get();
        if (instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) {
            player.displayClientMessage(Component.literal(
                    "Ultimate Skills are sealed inside Main Scenario #4.")
                    .withStyle(ChatFormatting.RED), true);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    public static boolean isSubwayLevel(Level level) {
        return level != null && level.dimension().equals(DIMENSION);
    }

    /**
     * Any phase string other than "idle" or "complete" counts as active, including one this class
     * does not switch on.
     */
    public static boolean hasActive(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        String phase = SubwayScenarioData.get(server).phase();
        return !"idle".equals(phase) && !"complete".equals(phase);
    }

    /**
     * Returns 0 when there is no active run or the phase is unrecognised, and 1 when something was
     * shown. During the struggle a participant whose station still has no representative sees the
     * election card, because that station is still electing.
     */
    public static int status(ServerPlayer player) {
        if (player == null || player.getServer() == null || !hasActive(player.getServer())) {
            return 0;
        }
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null) {
            player.sendSystemMessage(Component.literal(
                    "Main Scenario #4 is active, but you are not a participant.")
                    .withStyle(ChatFormatting.GRAY));
            return 1;
        }
        switch (data.phase()) {
            case "gathering", "election" -> openElectionCard(player, state.station);
            case "struggle" -> {
                SubwayScenarioData.StationState stationState = data.station(state.station);
                if (stationState.representative == null) {
                    openElectionCard(player, state.station);
                } else {
                    openStruggleCard(player, state.station, stationState.targetStation);
                }
            }
            case "final" -> openFinalCard(player, player.getServer().isSingleplayer());
            default -> {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Both tests are needed: the dimension alone would also match the final arena near the origin.
     */
    public static boolean isInsideSubway(Entity entity) {
        return entity != null && isSubwayLevel(entity.level()) && SUBWAY_BOUNDS.contains(entity.position());
    }

    /**
     * A player must pass the scenario rules, carry the ACTIVE flag in their own data and still be
     * listed in the shared run. A player sent home keeps their run entry but loses ACTIVE, and so
     * stops counting.
     */
    public static boolean isActiveParticipant(ServerPlayer player) {
        if (player == null || !ScenarioRules.enabled(player)) {
            return false;
        }
        CompoundTag data = playerData(player);
        return data.getBoolean(ACTIVE)
                && SubwayScenarioData.get(player.getServer()).players().containsKey(player.getUUID());
    }

    /**
     * NPC presence is allowed only once the structure exists and a run is in progress.
     */
    public static boolean permitsSubwayNpc(ServerLevel level) {
        if (level == null || !isSubwayLevel(level)) {
            return false;
        }
        SubwayScenarioData data = SubwayScenarioData.get(level.getServer());
        return data.subwayGenerated() && !"idle".equals(data.phase()) && !"complete".equals(data.phase());
    }

    /**
     * The final boss is accepted anywhere in the dimension as long as it belongs to the current
     * run, because it fights near the origin, outside SUBWAY_BOUNDS. Every other entity must be
     * inside the bounds. It is then accepted either as a tagged NPC or enemy of the current run,
     * or as an NpcIncarnationEntity whose scenario id equals the run id.
     */
    public static boolean allowScenarioArenaEntity(Entity entity) {
        if (entity == null || !(entity.level() instanceof ServerLevel level) || !permitsSubwayNpc(level)) {
            return false;
        }
        CompoundTag tags = entity.getPersistentData();
        SubwayScenarioData data = SubwayScenarioData.get(level.getServer());
        boolean currentRun = data.runId() != null && tags.hasUUID(TAG_RUN)
                && data.runId().equals(tags.getUUID(TAG_RUN));
        if (tags.getBoolean(TAG_FINAL_BOSS)) {
            return currentRun;
        }
        if (!isInsideSubway(entity)) {
            return false;
        }
        if (currentRun && (tags.getBoolean(TAG_SUBWAY_NPC) || tags.getBoolean(TAG_SUBWAY_ENEMY))) {
            return true;
        }
        return entity instanceof NpcIncarnationEntity npc
                && data.runId() != null && npc.scenarioId().filter(data.runId()::equals).isPresent();
    }

    /**
     * Handles both directions of the portal. The cooldown is written before any branch, so
     * standing in the portal re-enters this method at most once every 60 ticks. Leaving from
     * inside is blocked in every active phase except gathering. Entering works only from the
     * overworld.
     */
    public static void usePortal(ServerPlayer player, BlockPos portalPos) {
        if (player == null || portalPos == null || player.getServer() == null) {
            return;
        }
        CompoundTag personal = playerData(player);
        long now = player.getServer().overworld().getGameTime();
        if (personal.getLong(PORTAL_COOLDOWN) > now) {
            return;
        }
        personal.putLong(PORTAL_COOLDOWN, now + 60L);
        savePlayerData(player, personal);

        if (isInsideSubway(player)) {
            String phase = SubwayScenarioData.get(player.getServer()).phase();
            if (!"idle".equals(phase) && !"gathering".equals(phase) && !"complete".equals(phase)) {
                player.displayClientMessage(Component.literal(
                        "The Main Scenario prevents you from leaving the subway.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            returnToEntrance(player);
            return;
        }
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            player.displayClientMessage(Component.literal(
                    "This subway entrance is disconnected from the surface line.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        enter(player, portalPos);
    }

    /**
     * Order matters. The rules gate comes first, then the dimension lookup and structure
     * generation, and only then is the player's return point recorded. A failed generation
     * therefore leaves the player's data untouched.
     */
    private static void enter(ServerPlayer player, BlockPos portalPos) {
        if (!ScenarioRules.requireEnabled(player)) {
            return;
        }
        ServerLevel subway = player.getServer().getLevel(DIMENSION);
        if (subway == null) {
            player.sendSystemMessage(Component.literal(
                    "The World Scenario dimension is unavailable.").withStyle(ChatFormatting.RED));
            return;
        }
        if (!generateSubway(subway)) {
            player.sendSystemMessage(Component.literal(
                    "The subway structure could not be generated.").withStyle(ChatFormatting.RED));
            return;
        }

        CompoundTag personal = playerData(player);
        // The return point is captured only on the first entry of a stay, so re-entering while
        // ACTIVE never overwrites the original surface position. x is offset by 2.5 and z by 0.5
        // from the portal block.
        if (!personal.getBoolean(ACTIVE)) {
            personal.putString(RETURN_DIMENSION, player.level().dimension().location().toString());
            personal.putDouble("ReturnX", portalPos.getX() + 2.5D);
            personal.putDouble("ReturnY", portalPos.getY());
            personal.putDouble("ReturnZ", portalPos.getZ() + 0.5D);
            personal.putFloat("ReturnYaw", player.getYRot());
            personal.putFloat("ReturnPitch", player.getXRot());
            personal.putBoolean(HAD_MAYFLY, player.getAbilities().mayfly);
        }
        personal.putBoolean(ACTIVE, true);
        savePlayerData(player, personal);

        SubwayScenarioData state = SubwayScenarioData.get(player.getServer());
        // nextInt(6) yields 0 to 5, so the proposed station is 1 to 6. The station is then re-read
        // from the state returned by player(), so the station held in that state is the one used
        // for the teleport.
        int station = 1 + subway.getRandom().nextInt(6);
        SubwayScenarioData.PlayerState playerState = state.player(player.getUUID(), station);
        station = playerState.station;
        BlockPos spawn = world(STATION_SPAWNS.get(station - 1));
        player.teleportTo(subway, spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D,
                Set.of(), player.getYRot(), 0.0F);

        long now = player.getServer().overworld().getGameTime();
        // An entry while the run is idle or complete starts a new run. Leftover actors and banners
        // are removed, the run is reset, this player is registered again, and gathering begins. In
        // singleplayer gathering ends one tick later instead of after 6000 ticks.
        if ("idle".equals(state.phase()) || "complete".equals(state.phase())) {
            cleanupSubwayActors(subway);
            state.resetRun();
            state.player(player.getUUID(), station);
            state.begin("gathering", now + (player.getServer().isSingleplayer() ? 1L : GATHER_TIME));
        }
        player.sendSystemMessage(Component.literal("You entered Station " + station
                        + (player.getServer().isSingleplayer()
                        ? ". The scenario is beginning." : ". Main Scenario #4 begins after the five-minute gathering period."))
                .withStyle(ChatFormatting.AQUA));
        bringDokkaebi(player);
    }

    /**
     * Synchronized together with the generating flag so only one placement runs at a time. The
     * structure is placed unmirrored and unrotated with its entities. The generated flag is set
     * only after placement succeeds, and the finally block clears generating on every exit,
     * including the early returns.
     */
    private static synchronized boolean generateSubway(ServerLevel level) {
        SubwayScenarioData data = SubwayScenarioData.get(level.getServer());
        if (data.subwayGenerated()) {
            // Once the structure exists, each later entry still gets a chance to fill the loot
            // chest if that has not happened yet.
            initializeSubwayLoot(level, data);
            return true;
        }
        if (generating) {
            return false;
        }
        generating = true;
        try {
            StructureTemplate template = level.getStructureManager().get(SUBWAY_TEMPLATE).orElse(null);
            if (template == null) {
                LOGGER.error("Missing subway structure template {}", SUBWAY_TEMPLATE);
                return false;
            }
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setMirror(Mirror.NONE)
                    .setRotation(Rotation.NONE)
                    .setIgnoreEntities(false);
            boolean placed = template.placeInWorld(level, SUBWAY_ORIGIN, SUBWAY_ORIGIN, settings,
                    level.getRandom(), Block.UPDATE_CLIENTS);
            if (!placed) {
                return false;
            }
            // Marks Station 3's centre with an emerald block.
            level.setBlock(world(STATION_CENTERS.get(2)), Blocks.EMERALD_BLOCK.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
            data.setSubwayGenerated(true);
            initializeSubwayLoot(level, data);
            LOGGER.info("Generated Main Scenario #4 subway at {} on first entry", SUBWAY_ORIGIN);
            return true;
        } finally {
            generating = false;
        }
    }

    /**
     * The chunk is loaded first so the block entity can be found. Block coordinates shift by 4 to
     * give chunk coordinates: the chest at x 8192 + 445 = 8637 lies in chunk 539. If no container
     * is there the flag stays false, and the next entry tries again.
     */
    private static void initializeSubwayLoot(ServerLevel level, SubwayScenarioData data) {
        if (data.lootInitialized()) {
            return;
        }
        BlockPos chestPos = world(SUBWAY_LOOT_CHEST);
        level.getChunk(chestPos.getX() >> 4, chestPos.getZ() >> 4);
        if (!(level.getBlockEntity(chestPos) instanceof Container container)) {
            return;
        }
        container.setItem(12, randomLootBox(level.getRandom()));
        container.setItem(13, randomLootBox(level.getRandom()));
        container.setChanged();
        data.setLootInitialized(true);
    }

    /**
     * nextInt(6) picks uniformly among six tools. Result 5 falls through to the scythe box.
     */
    private static ItemStack randomLootBox(RandomSource random) {
        DokkaebiMysteryBoxItem item = switch (random.nextInt(6)) {
            case 0 -> (DokkaebiMysteryBoxItem) ModItems.SWORD_MYSTERY_BOX.get();
            case 1 -> (DokkaebiMysteryBoxItem) ModItems.AXE_MYSTERY_BOX.get();
            case 2 -> (DokkaebiMysteryBoxItem) ModItems.PICKAXE_MYSTERY_BOX.get();
            case 3 -> (DokkaebiMysteryBoxItem) ModItems.SHOVEL_MYSTERY_BOX.get();
            case 4 -> (DokkaebiMysteryBoxItem) ModItems.HOE_MYSTERY_BOX.get();
            default -> (DokkaebiMysteryBoxItem) ModItems.SCYTHE_MYSTERY_BOX.get();
        };
        return new ItemStack(item);
    }

    /**
     * With no channel owner yet, a Dokkaebi is spawned next to the player and a new channel is
     * joined with fixed contract terms. Otherwise the existing channel's Dokkaebi is summoned. If
     * spawning fails, the player simply enters without a stream.
     */
    private static void bringDokkaebi(ServerPlayer player) {
        UUID owner = StarStreamManager.channelOwner(player);
        if (owner == null) {
            NpcDokkaebiEntity dokkaebi = NpcDokkaebiManager.spawnNear(player);
            if (dokkaebi == null) {
                return;
            }
            StarStreamManager.joinNpcDokkaebiChannel(player, dokkaebi,
                    new StarStreamManager.ContractTerms(false, 50, true, true, false));
            player.sendSystemMessage(Component.literal(dokkaebi.dokkaebiName()
                    + " opened a channel to stream your subway scenario.").withStyle(ChatFormatting.AQUA));
        } else {
            NpcDokkaebiManager.callDokkaebi(player);
        }
    }

    /**
     * Converts a layout offset to world coordinates: the Station 1 centre (259, 47, 246) becomes
     * (8451, 79, 8438).
     */
    private static BlockPos world(BlockPos relative) {
        return SUBWAY_ORIGIN.offset(relative);
    }

    /**
     * Runs every server tick. Disabled rules trigger an evacuation and stop here. Follower control
     * and King bonuses run even when no subway run is active, so they must stay ahead of the phase
     * check. Participant restrictions are enforced every tick, and all phase logic only every 20
     * ticks.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        if (!ScenarioRules.enabled(server)) {
            evacuateDisabled(server);
            return;
        }
        tickObedientFollowers(server);
        if (now % 20L == 0L) {
            enforceKingBonuses(server);
        }
        SubwayScenarioData data = SubwayScenarioData.get(server);
        if ("idle".equals(data.phase()) || "complete".equals(data.phase())) {
            return;
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null || !data.subwayGenerated()) {
            return;
        }

        // Only online players who are still active participants are restricted. Players already
        // sent home are skipped even though they remain in the run.
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && isActiveParticipant(player)) {
                enforceParticipantRestrictions(player, participant);
            }
        }
        if (now % 20L != 0L) {
            return;
        }

        switch (data.phase()) {
            case "gathering" -> {
                showGatheringStatus(server, data, now);
                if (now >= data.phaseEnds()) {
                    beginElection(server, level, data, now);
                }
            }
            case "election" -> tickRepresentativeSelections(server, level, data, now);
            case "struggle" -> {
                tickRepresentativeSelections(server, level, data, now);
                tickStruggle(server, level, data, now);
            }
            case "final" -> tickFinal(server, level, data, now);
            default -> {
            }
        }
        // The phase is read again because the switch above may have changed it. The election can
        // turn into the struggle, and a timed-out struggle resets the run, which stops marker and
        // NPC work on the same tick.
        if ("election".equals(data.phase()) || "struggle".equals(data.phase())) {
            tickMarkerSpawns(server, level, data, now);
            tickStationNpcAi(server, level, data);
        }
    }

    /**
     * Outside the final phase a participant who leaves the subway box or the dimension is
     * teleported back to their station's arrival point. The station number is clamped to 1 to 6 so
     * a bad value still indexes the list. The final phase is exempt because finalists fight near
     * the origin.
     */
    private static void enforceParticipantRestrictions(ServerPlayer player,
                                                       SubwayScenarioData.PlayerState state) {
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        boolean allowed = "final".equals(data.phase())
                || (player.level().dimension().equals(DIMENSION) && SUBWAY_BOUNDS.contains(player.position()));
        if (!allowed) {
            BlockPos spawn = world(STATION_SPAWNS.get(Math.max(1, Math.min(6, state.station)) - 1));
            player.teleportTo(player.getServer().getLevel(DIMENSION), spawn.getX() + 0.5D, spawn.getY(),
                    spawn.getZ() + 0.5D, Set.of(), player.getYRot(), 0.0F);
        }
        // Flight is removed from survival and adventure players every tick. The ability update is
        // sent only when flying or mayfly was actually on, so the client is not resent its
        // abilities every tick.
        if (!player.isCreative() && !player.isSpectator()) {
            boolean changed = player.getAbilities().flying || player.getAbilities().mayfly;
            player.getAbilities().flying = false;
            player.getAbilities().mayfly = false;
            if (changed) {
                player.onUpdateAbilities();
            }
        }
    }

    /**
     * The division rounds up so the bar never shows 0 while time remains: 21 ticks left gives (21
     * + 19) / 20 = 2 seconds.
     */
    private static void showGatheringStatus(MinecraftServer server, SubwayScenarioData data, long now) {
        long seconds = Math.max(0L, (data.phaseEnds() - now + 19L) / 20L);
        Component line = Component.literal("Main Scenario #4 • Gathering participants • "
                + formatTime(seconds)).withStyle(ChatFormatting.AQUA);
        for (UUID id : data.players().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                player.displayClientMessage(line, true);
            }
        }
    }

    /**
     * Minutes and zero-padded seconds, so 125 becomes "2:05" and 5 becomes "0:05".
     */
    private static String formatTime(long seconds) {
        return (seconds / 60L) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L);
    }

    /**
     * Runs while the rules are disabled. It sends every online member of an unfinished run home,
     * iterating over a snapshot of the ids, then removes actors and resets the run. With an idle
     * or complete run it does nothing.
     */
    private static void evacuateDisabled(MinecraftServer server) {
        SubwayScenarioData data = SubwayScenarioData.get(server);
        if ("idle".equals(data.phase()) || "complete".equals(data.phase())) {
            return;
        }
        for (UUID id : new ArrayList<>(data.players().keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                returnToEntrance(player);
            }
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (level != null) {
            cleanupSubwayActors(level);
        }
        data.resetRun();
    }

    /**
     * Station NPCs, marker enemies and flag stands are removed within the subway box widened by 32
     * blocks. Final bosses are removed in a separate box around the arena origin. Banners are
     * cleared at all six stations whether or not they exist.
     */
    private static void cleanupSubwayActors(ServerLevel level) {
        if (level == null) {
            return;
        }
        level.getEntities((Entity) null, SUBWAY_BOUNDS.inflate(32.0D), entity ->
                        entity.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                                || entity.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY)
                                || entity.getPersistentData().getBoolean(TAG_FLAG))
                .forEach(Entity::discard);
        level.getEntities((Entity) null,
                        new AABB(-64.0D, 0.0D, -64.0D, 64.0D, 128.0D, 64.0D), entity ->
                                entity.getPersistentData().getBoolean(TAG_FINAL_BOSS))
                .forEach(Entity::discard);
        for (int station = 1; station <= 6; station++) {
            removeFlagBlock(level, station);
        }
    }

    /**
     * The election has no deadline, so phaseEnds is 0. It ends when the first representative is
     * elected. Every station is reset to own itself with no representative, holder or roster, and
     * is repopulated before each participant sees the election card.
     */
    private static void beginElection(MinecraftServer server, ServerLevel level,
                                      SubwayScenarioData data, long now) {
        data.begin("election", 0L);
        for (int station = 1; station <= 6; station++) {
            SubwayScenarioData.StationState state = data.station(station);
            state.ownerStation = station;
            state.representative = null;
            state.representativeNpc = false;
            state.flagHolder = null;
            state.flagHolderNpc = false;
            state.flagHoldStarted = 0L;
            state.npcRosterInitialized = false;
            ensureStationContent(level, data, station);
        }
        data.changed();
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null) {
                openElectionCard(player, participant.station);
            }
        }
    }

    /**
     * Live station NPCs are sorted by UUID string, so trimming to five always removes the same
     * surplus entities. Once the roster is initialised, the method only restores the banner when
     * nobody holds or represents the station.
     */
    private static void ensureStationContent(ServerLevel level, SubwayScenarioData data, int station) {
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        SubwayScenarioData.StationState stationState = data.station(station);
        List<NpcIncarnationEntity> existing = level.getEntitiesOfClass(NpcIncarnationEntity.class,
                SUBWAY_BOUNDS, npc -> npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                        && npc.getPersistentData().getInt(TAG_STATION) == station && npc.isAlive());
        existing.sort(Comparator.comparing(npc -> npc.getUUID().toString()));
        while (existing.size() > STATION_NPC_COUNT) {
            existing.remove(existing.size() - 1).discard();
        }
        if (stationState.npcRosterInitialized) {
            if (stationState.representative == null && stationState.flagHolder == null) {
                ensureFlag(level, station);
            }
            return;
        }

        removeLegacyFlagDisplays(level, station);
        // New NPCs take ring slots after the existing ones, at radius 4 around the centre. With
        // two existing, the first new slot is index 2, at an angle of 4π/5. cos × 4 ≈ −3.24 rounds
        // to −3 and sin × 4 ≈ 2.35 rounds to 2, giving offset (−3, 1, 2).
        int missing = Math.max(0, STATION_NPC_COUNT - existing.size());
        for (int i = 0; i < missing; i++) {
            double angle = Math.PI * 2.0D * (existing.size() + i) / STATION_NPC_COUNT;
            BlockPos spawn = center.offset((int) Math.round(Math.cos(angle) * 4.0D), 1,
                    (int) Math.round(Math.sin(angle) * 4.0D));
            NpcIncarnationEntity npc = NpcIncarnationManager.spawn(level, spawn,
                    WorldScenarioManager.Grade.C, NpcIncarnationData.ScenarioScope.PERSONAL, data.runId());
            if (npc == null) {
                continue;
            }
            npc.getPersistentData().putBoolean(TAG_SUBWAY_NPC, true);
            npc.getPersistentData().putInt(TAG_STATION, station);
            if (data.runId() != null) {
                npc.getPersistentData().putUUID(TAG_RUN, data.runId());
            }
            npc.getPersistentData().putString(TAG_BEHAVIOR, "defend");
            // The first newly spawned NPC always volunteers to claim the flag, and each of the
            // others does with even odds. Claim times fall 100 to 1599 ticks ahead, because
            // nextInt(1500) yields 0 to 1499.
            npc.getPersistentData().putBoolean("JeremisSubwayWillClaim",
                    i == 0 || level.getRandom().nextBoolean());
            npc.getPersistentData().putLong("JeremisSubwayClaimAt",
                    level.getGameTime() + 100L + level.getRandom().nextInt(1500));
            npc.setPersistenceRequired();
            enrollStationNpcInChannel(level.getServer(), data, station, npc);
        }
        // Surviving NPCs are restamped with the current run id and kept from despawning, so a new
        // run adopts them instead of the arena filter rejecting them.
        for (NpcIncarnationEntity npc : existing) {
            if (data.runId() != null) {
                npc.getPersistentData().putUUID(TAG_RUN, data.runId());
            }
            npc.setPersistenceRequired();
        }
        stationState.npcRosterInitialized = true;
        data.changed();
        if (stationState.representative == null && stationState.flagHolder == null) {
            ensureFlag(level, station);
        }
    }

    /**
     * Every participant of this station whose Dokkaebi can be found adds the NPC to that channel.
     * The NPC's channel tag is overwritten for each match, so it ends up naming the last one.
     */
    private static void enrollStationNpcInChannel(MinecraftServer server, SubwayScenarioData data,
                                                  int station, NpcIncarnationEntity npc) {
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            if (participant.station != station) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            UUID ownerId = player == null ? null : StarStreamManager.channelOwner(player);
            NpcDokkaebiEntity dokkaebi = ownerId == null ? null : NpcDokkaebiManager.find(server, ownerId);
            if (dokkaebi != null) {
                dokkaebi.addMember(npc.getUUID());
                npc.getPersistentData().putUUID("JeremisSubwayChannelDokkaebi", dokkaebi.getUUID());
            }
        }
    }

    /**
     * Places the banner one block above the centre only when it is missing. A banner already in
     * place is left as it is.
     */
    private static void ensureFlag(ServerLevel level, int station) {
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        BlockPos flagPos = center.above();
        if (!level.getBlockState(flagPos).is(Blocks.WHITE_BANNER)) {
            level.setBlock(flagPos, Blocks.WHITE_BANNER.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static void removeLegacyFlagDisplays(ServerLevel level, int station) {
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        level.getEntitiesOfClass(ArmorStand.class, new AABB(center).inflate(2.0D, 4.0D, 2.0D),
                stand -> stand.getPersistentData().getBoolean(TAG_FLAG))
                .forEach(Entity::discard);
    }

    /**
     * Clears the block above the centre only when it is a white banner, so other blocks there are
     * never removed.
     */
    private static void removeFlagBlock(ServerLevel level, int station) {
        BlockPos flagPos = world(STATION_CENTERS.get(station - 1)).above();
        if (level.getBlockState(flagPos).is(Blocks.WHITE_BANNER)) {
            level.setBlock(flagPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    public static boolean isSubwayFlag(ItemStack stack) {
        return stack != null && stack.is(ModItems.SUBWAY_FLAG.get());
    }

    private static boolean hasFlagInHand(LivingEntity entity) {
        return isSubwayFlag(entity.getMainHandItem()) || isSubwayFlag(entity.getOffhandItem());
    }

    /**
     * For players, the whole inventory is scanned, which also covers the hand slots. For other
     * living entities only the two hand slots are cleared.
     */
    private static void removeScenarioFlags(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                if (isSubwayFlag(player.getInventory().getItem(slot))) {
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                }
            }
        }
        if (isSubwayFlag(entity.getMainHandItem())) {
            entity.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        if (isSubwayFlag(entity.getOffhandItem())) {
            entity.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    /**
     * Runs every second for representatives and holders, so it must leave exactly one flag. All
     * copies are removed first, then one goes back to the hand that already held it. Otherwise it
     * goes to an empty main hand, then an empty offhand. As a last resort it replaces the
     * main-hand item, which moves to the inventory or is dropped.
     */
    private static void giveFlagToPlayer(ServerPlayer player) {
        boolean keepMain = isSubwayFlag(player.getMainHandItem());
        boolean keepOffhand = !keepMain && isSubwayFlag(player.getOffhandItem());
        removeScenarioFlags(player);
        if (keepMain) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
        } else if (keepOffhand) {
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
        } else if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
        } else if (player.getOffhandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
        } else {
            ItemStack displaced = player.getMainHandItem().copy();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
            if (!player.getInventory().add(displaced)) {
                player.drop(displaced, false);
            }
        }
    }

    /**
     * Does nothing when a flag is already in either hand. Otherwise the flag goes to an empty main
     * hand or, failing that, into the offhand slot.
     */
    private static void giveFlagToNpc(LivingEntity npc) {
        if (hasFlagInHand(npc)) {
            return;
        }
        removeScenarioFlags(npc);
        if (npc.getMainHandItem().isEmpty()) {
            npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
        } else {
            npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
        }
    }

    /**
     * The holder may be null when it is offline or gone; then only the station fields are cleared.
     * The player's own copy of the holding keys is cleared too, so they can contest a flag again.
     */
    private static void clearFlagHolder(SubwayScenarioData data, int station, LivingEntity holder) {
        SubwayScenarioData.StationState state = data.station(station);
        if (holder != null) {
            holder.getPersistentData().remove(HOLDING_STATION);
            holder.getPersistentData().remove(HOLDING_SINCE);
            removeScenarioFlags(holder);
            if (holder instanceof ServerPlayer player) {
                CompoundTag personal = playerData(player);
                personal.remove(HOLDING_STATION);
                personal.remove(HOLDING_SINCE);
                personal.remove(HOLDING_DAMAGE);
                savePlayerData(player, personal);
            }
        }
        state.flagHolder = null;
        state.flagHolderNpc = false;
        state.flagHoldStarted = 0L;
        data.changed();
    }

    /**
     * Returns true to tell the caller to cancel the toss for any flag item, with a reminder on the
     * action bar.
     */
    public static boolean preventFlagToss(ServerPlayer player, ItemStack stack) {
        if (!isSubwayFlag(stack)) {
            return false;
        }
        if (player != null) {
            player.displayClientMessage(Component.literal(
                    "The Subway Station Flag must remain in your hand.")
                    .withStyle(ChatFormatting.RED), true);
        }
        return true;
    }

    private static void openElectionCard(ServerPlayer player, int station) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "Sub"),
                info("DIFFICULTY", "C"),
                info("CLEAR CONDITIONS", "Take the white flag installed in the centre of Station "
                        + station + " and hold it for 30 seconds."),
                info("TIME LIMIT", "30-second uninterrupted hold; no global station wait"),
                info("REWARD", "10,000 Coins • Station " + station + " Representative"),
                info("FAILURE", "—"),
                info("AUTHORITY", "The representative can exercise strong control over station members."));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
                "SUB SCENARIO — ELECT A REPRESENTATIVE", "", "subway_election", entries);
    }

    /**
     * Read-only card rows: the "noop" action and paper icon are shared by every informational
     * entry.
     */
    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
    }

    /**
     * Only a sneaking representative of the NPC's station can command it. After a capture the
     * target station records the attacker's representative, so that player also commands the
     * captured NPCs. The cycle is stay → defend → attack → stay, and a missing or unknown
     * behaviour becomes stay. The target is cleared so the new behaviour starts fresh.
     */
    public static boolean interact(ServerPlayer player, Entity target, boolean sneaking) {
        if (player == null || target == null || !isActiveParticipant(player)) {
            return false;
        }
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        if (sneaking && target instanceof NpcIncarnationEntity npc
                && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)) {
            int station = npc.getPersistentData().getInt(TAG_STATION);
            SubwayScenarioData.StationState stationState = data.stations().get(station);
            if (stationState == null || !player.getUUID().equals(stationState.representative)) {
                return false;
            }
            String current = npc.getPersistentData().getString(TAG_BEHAVIOR);
            String next = "stay".equals(current) ? "defend" : "defend".equals(current) ? "attack" : "stay";
            npc.getPersistentData().putString(TAG_BEHAVIOR, next);
            npc.setTarget(null);
            player.displayClientMessage(Component.literal(npc.getName().getString()
                    + " behavior: " + next.toUpperCase(Locale.ROOT))
                    .withStyle(ChatFormatting.AQUA), true);
            return true;
        }
        return false;
    }

    /**
     * Refuses when the station already has a representative or holder, or when the player is
     * already holding some station's flag. The start tick is stored both in the station state and
     * in the player's data. The banner block is removed because the player now carries the flag.
     */
    private static void beginHoldingFlag(ServerPlayer player, int station) {
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.StationState state = data.station(station);
        if (state.representative != null || state.flagHolder != null) {
            return;
        }
        CompoundTag personal = playerData(player);
        if (personal.getInt(HOLDING_STATION) > 0) {
            return;
        }
        long now = player.getServer().overworld().getGameTime();
        state.flagHolder = player.getUUID();
        state.flagHolderNpc = false;
        state.flagHoldStarted = now;
        personal.putInt(HOLDING_STATION, station);
        personal.putLong(HOLDING_SINCE, now);
        savePlayerData(player, personal);
        giveFlagToPlayer(player);
        removeFlagBlock(player.serverLevel(), station);
        data.changed();
        player.sendSystemMessage(Component.literal(
                        "Hold the flag for 30 seconds. Any hit makes you drop it.")
                .withStyle(ChatFormatting.WHITE));
    }

    /**
     * Runs once a second during the election and the struggle, so stations without a
     * representative keep electing after the struggle starts. Live station NPCs are grouped by
     * station tag once, then each station is handled on its own.
     */
    private static void tickRepresentativeSelections(MinecraftServer server, ServerLevel level,
                                                     SubwayScenarioData data, long now) {
        Map<Integer, List<NpcIncarnationEntity>> stationNpcs = new HashMap<>();
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class,
                SUBWAY_BOUNDS, value -> value.isAlive() && value.getPersistentData().getBoolean(TAG_SUBWAY_NPC))) {
            stationNpcs.computeIfAbsent(npc.getPersistentData().getInt(TAG_STATION),
                    key -> new ArrayList<>()).add(npc);
        }

        for (int station = 1; station <= 6; station++) {
            SubwayScenarioData.StationState stationState = data.station(station);
            // Rosters are created lazily here as well, covering stations that were never
            // initialised when a run resumed or the struggle began.
            if (!stationState.npcRosterInitialized) {
                ensureStationContent(level, data, station);
            }
            if (stationState.representative != null) {
                continue;
            }
            // A holder that is offline, dead or invalid forfeits the hold and the banner returns.
            // Otherwise the flag is re-given each second. Remaining time rounds up: 590 ticks
            // elapsed gives (600 − 590 + 19) / 20 = 1 second. At 600 ticks the holder is elected.
            if (stationState.flagHolder != null) {
                LivingEntity holder = resolveFlagHolder(server, level, stationState);
                if (holder == null || !holder.isAlive()) {
                    clearFlagHolder(data, station, holder);
                    ensureFlag(level, station);
                    continue;
                }
                long elapsed = Math.max(0L, now - stationState.flagHoldStarted);
                long remaining = Math.max(0L, (FLAG_HOLD_TIME - elapsed + 19L) / 20L);
                if (holder instanceof ServerPlayer player) {
                    giveFlagToPlayer(player);
                    player.displayClientMessage(Component.literal(
                                    "Claiming Station " + station + " • " + remaining + "s remaining")
                            .withStyle(ChatFormatting.WHITE), true);
                } else {
                    giveFlagToNpc(holder);
                }
                if (elapsed >= FLAG_HOLD_TIME) {
                    electRepresentative(server, level, data, station, holder,
                            holder instanceof NpcIncarnationEntity);
                }
                continue;
            }
            ensureFlag(level, station);
            // If no NPC at the station is willing to claim, the first one found is made willing
            // with a claim time 100 ticks away. That keeps a station with no players from stalling
            // forever. The first willing NPC whose time has come then takes the flag.
            List<NpcIncarnationEntity> candidates = stationNpcs.getOrDefault(station, List.of());
            if (!candidates.isEmpty() && candidates.stream().noneMatch(npc ->
                    npc.getPersistentData().getBoolean("JeremisSubwayWillClaim"))) {
                NpcIncarnationEntity fallback = candidates.get(0);
                fallback.getPersistentData().putBoolean("JeremisSubwayWillClaim", true);
                fallback.getPersistentData().putLong("JeremisSubwayClaimAt", now + 100L);
            }
            NpcIncarnationEntity claimant = candidates.stream()
                    .filter(npc -> npc.getPersistentData().getBoolean("JeremisSubwayWillClaim"))
                    .filter(npc -> now >= npc.getPersistentData().getLong("JeremisSubwayClaimAt"))
                    .findFirst().orElse(null);
            if (claimant != null) {
                beginNpcHolding(level, data, claimant, station);
            }
        }

        Component status = Component.literal(
                        "Elect a Representative • Hold your station flag for 30 seconds")
                .withStyle(ChatFormatting.AQUA);
        // The reminder goes to online participants whose station still has no representative and
        // who are not holding the flag. Holders see their own countdown instead.
        data.players().keySet().forEach(id -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            SubwayScenarioData.PlayerState participant = data.players().get(id);
            SubwayScenarioData.StationState stationState = participant == null ? null
                    : data.stations().get(participant.station);
            boolean holdingFlag = stationState != null && id.equals(stationState.flagHolder);
            if (player != null && stationState != null && stationState.representative == null && !holdingFlag) {
                player.displayClientMessage(status, true);
            }
        });
    }

    /**
     * A player holder counts only if online, still registered to this station and still an active
     * participant. An NPC holder is found by UUID in the subway level and must carry the same
     * station tag. Anything else returns null, which forfeits the hold.
     */
    private static LivingEntity resolveFlagHolder(MinecraftServer server, ServerLevel level,
                                                  SubwayScenarioData.StationState state) {
        if (state.flagHolder == null) {
            return null;
        }
        if (!state.flagHolderNpc) {
            ServerPlayer player = server.getPlayerList().getPlayer(state.flagHolder);
            SubwayScenarioData.PlayerState participant = SubwayScenarioData.get(server).players().get(state.flagHolder);
            return player != null && participant != null && participant.station == state.number
                    && isActiveParticipant(player) ? player : null;
        }
        Entity entity = level.getEntity(state.flagHolder);
        return entity instanceof NpcIncarnationEntity npc
                && npc.getPersistentData().getInt(TAG_STATION) == state.number ? npc : null;
    }

    /**
     * Mirrors beginHoldingFlag for NPCs, keeping the holding keys on the entity itself, and timing
     * with the subway level's clock.
     */
    private static void beginNpcHolding(ServerLevel level, SubwayScenarioData data,
                                        NpcIncarnationEntity npc, int station) {
        SubwayScenarioData.StationState state = data.station(station);
        if (state.representative != null || state.flagHolder != null) {
            return;
        }
        state.flagHolder = npc.getUUID();
        state.flagHolderNpc = true;
        state.flagHoldStarted = level.getGameTime();
        npc.getPersistentData().putInt(HOLDING_STATION, station);
        npc.getPersistentData().putLong(HOLDING_SINCE, level.getGameTime());
        giveFlagToNpc(npc);
        removeFlagBlock(level, station);
        data.changed();
    }

    /**
     * Ignored when the station already has a representative. A player winner gets 10,000 coins and
     * a queued result card. The first election during the election phase starts the struggle for
     * all stations. An election during the struggle activates only this station.
     */
    private static void electRepresentative(MinecraftServer server, ServerLevel level,
                                            SubwayScenarioData data, int station,
                                            LivingEntity winner, boolean npc) {
        SubwayScenarioData.StationState state = data.station(station);
        if (state.representative != null || winner == null) {
            return;
        }
        state.representative = winner.getUUID();
        state.representativeNpc = npc;
        state.flagHolder = null;
        state.flagHolderNpc = false;
        state.flagHoldStarted = 0L;
        winner.getPersistentData().remove(HOLDING_STATION);
        winner.getPersistentData().remove(HOLDING_SINCE);
        if (winner instanceof ServerPlayer player) {
            CompoundTag personal = playerData(player);
            personal.remove(HOLDING_STATION);
            personal.remove(HOLDING_SINCE);
            savePlayerData(player, personal);
            CoinManager.add(player, 10_000L);
            ScenarioTensuraMenus.queueResult(player, true, "Elect a Representative", "C",
                    "Hold Station " + station + "'s white flag", "Representative elected",
                    "10,000 Coins • Station " + station + " Representative", "—");
        }
        if (winner instanceof ServerPlayer player) {
            giveFlagToPlayer(player);
        } else {
            giveFlagToNpc(winner);
        }
        removeFlagBlock(level, station);
        data.changed();

        if ("election".equals(data.phase())) {
            startStruggle(server, level, data, level.getGameTime());
        } else if ("struggle".equals(data.phase())) {
            activateStationForStruggle(server, level, data, station, winner);
        }
    }

    /**
     * Online, living players of the station are preferred. Only when none exists is a random live
     * station NPC chosen. Returns null when the station has no one left.
     */
    private static LivingEntity randomStationMember(MinecraftServer server, ServerLevel level,
                                                    SubwayScenarioData data, int station) {
        List<LivingEntity> players = new ArrayList<>();
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            if (participant.station != station) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && player.isAlive()) {
                players.add(player);
            }
        }
        if (!players.isEmpty()) {
            return players.get(level.getRandom().nextInt(players.size()));
        }
        List<LivingEntity> candidates = new ArrayList<>(level.getEntitiesOfClass(
                NpcIncarnationEntity.class, SUBWAY_BOUNDS, npc -> npc.isAlive()
                && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                && npc.getPersistentData().getInt(TAG_STATION) == station));
        return candidates.isEmpty() ? null : candidates.get(level.getRandom().nextInt(candidates.size()));
    }

    /**
     * A Fisher–Yates shuffle produces a random order, and each station targets the next one in it,
     * the last wrapping to the first. That forms one six-station cycle in which no station targets
     * itself. For example, order [3,1,6,2,5,4] gives 3→1, 1→6, 6→2, 2→5, 5→4 and 4→3.
     */
    private static void startStruggle(MinecraftServer server, ServerLevel level,
                                      SubwayScenarioData data, long now) {
        if (!"election".equals(data.phase())) {
            return;
        }
        List<Integer> order = new ArrayList<>(List.of(1, 2, 3, 4, 5, 6));
        RandomSource random = level.getRandom();
        for (int i = order.size() - 1; i > 0; i--) {
            int other = random.nextInt(i + 1);
            int value = order.get(i);
            order.set(i, order.get(other));
            order.set(other, value);
        }
        data.begin("struggle", now + STRUGGLE_TIME);
        for (int i = 0; i < order.size(); i++) {
            int station = order.get(i);
            int target = order.get((i + 1) % order.size());
            data.station(station).targetStation = target;
            LivingEntity representative = resolveRepresentative(server, level, data.station(station));
            ensureFlag(level, station);
            // Stations without a representative keep their target and are activated later, when
            // electRepresentative runs during the struggle.
            if (representative == null) {
                continue;
            }
            activateStationForStruggle(server, level, data, station, representative);
        }
        data.changed();
    }

    /**
     * A missing, out-of-range or self-pointing target is replaced by the next station owned by
     * someone else. The representative is armed and timestamped, NPC roles are assigned, and the
     * struggle card is queued for the station's participants.
     */
    private static void activateStationForStruggle(MinecraftServer server, ServerLevel level,
                                                   SubwayScenarioData data, int station,
                                                   LivingEntity representative) {
        if (representative == null || !"struggle".equals(data.phase())) {
            return;
        }
        SubwayScenarioData.StationState stationState = data.station(station);
        if (stationState.targetStation < 1 || stationState.targetStation > 6
                || stationState.targetStation == station) {
            stationState.targetStation = nextEnemyStation(data, stationState.ownerStation, station);
        }
        if (representative instanceof ServerPlayer player) {
            giveFlagToPlayer(player);
        } else {
            giveFlagToNpc(representative);
        }
        representative.getPersistentData().putLong("JeremisSubwayScenarioStarted", level.getGameTime());
        ensureFlag(level, station);
        assignInitialNpcBehaviors(level, station);
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            if (participant.station != station) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null) {
                openStruggleCard(player, station, stationState.targetStation);
            }
        }
        data.changed();
    }

    /**
     * The first half of the NPCs, by integer division, attack and the rest defend: with five NPCs,
     * indexes 0 and 1 attack and 2 to 4 defend. An NPC representative always attacks. The split
     * follows the order the entity query returns.
     */
    private static void assignInitialNpcBehaviors(ServerLevel level, int station) {
        UUID representative = SubwayScenarioData.get(level.getServer()).station(station).representative;
        List<NpcIncarnationEntity> npcs = level.getEntitiesOfClass(NpcIncarnationEntity.class, SUBWAY_BOUNDS,
                npc -> npc.isAlive() && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                        && npc.getPersistentData().getInt(TAG_STATION) == station);
        for (int i = 0; i < npcs.size(); i++) {
            NpcIncarnationEntity npc = npcs.get(i);
            boolean leadsAttack = representative != null && representative.equals(npc.getUUID());
            npc.getPersistentData().putLong("JeremisSubwayScenarioStarted", level.getGameTime());
            npc.getPersistentData().putString(TAG_BEHAVIOR,
                    leadsAttack || i < npcs.size() / 2 ? "attack" : "defend");
        }
    }

    /**
     * The representative UUID is tried as an online player first, then as any living entity loaded
     * in the subway level.
     */
    private static LivingEntity resolveRepresentative(MinecraftServer server, ServerLevel level,
                                                      SubwayScenarioData.StationState station) {
        if (station.representative == null) {
            return null;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(station.representative);
        if (player != null) {
            return player;
        }
        Entity entity = level.getEntity(station.representative);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static void openStruggleCard(ServerPlayer player, int station, int target) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "Main"),
                info("DIFFICULTY", "C"),
                info("CLEAR CONDITIONS", "Protect your flag. Only representatives may carry flags. "
                        + "Occupy another station by placing your flag on its emerald flagpole."),
                info("TARGET STATION", "Station " + target),
                info("TIME LIMIT", "2 hours"),
                info("REWARD", "100,000 Coins"),
                info("FAILURE", "???"),
                info("COMMAND", "As Station " + station
                        + "'s representative, sneak-right-click station NPCs to cycle Stay, Defend and Attack."));
        ScenarioTensuraMenus.queueOpen(player, current -> TensuraListMenu.open(current,
                TensuraListMenu.Kind.SCENARIO_POPUP, "MAIN SCENARIO #4 — STRUGGLE FOR THE FLAG",
                "", "subway_struggle", entries));
    }

    /**
     * Returns true whenever the click is consumed, either with a message or an action, and false
     * to let normal block interaction go on. The clicked block must be a station centre or the
     * block above it.
     */
    public static boolean rightClickBlock(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !isActiveParticipant(player)) {
            return false;
        }
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        int targetStation = stationAtFlagpole(pos);
        if (targetStation == 0) {
            return false;
        }
        SubwayScenarioData.PlayerState participant = data.players().get(player.getUUID());
        if (participant == null) {
            return false;
        }
        SubwayScenarioData.StationState stationState = data.station(targetStation);
        // Contesting applies to any station during the election, but only to the player's own
        // station during the struggle. During the struggle a click on another station that has no
        // representative falls through to the capture rules below.
        boolean stationStillSelecting = stationState.representative == null
                && ("election".equals(data.phase())
                || ("struggle".equals(data.phase()) && participant.station == targetStation));
        if (stationStillSelecting) {
            if (participant.station != targetStation) {
                player.displayClientMessage(Component.literal(
                        "Only Station " + targetStation + " members may contest this flag.")
                        .withStyle(ChatFormatting.RED), true);
                return true;
            }
            if (stationState.flagHolder != null && !player.getUUID().equals(stationState.flagHolder)) {
                player.displayClientMessage(Component.literal(
                        "Someone is already holding this station's flag.").withStyle(ChatFormatting.RED), true);
                return true;
            }
            beginHoldingFlag(player, targetStation);
            return true;
        }
        if (!"struggle".equals(data.phase())) {
            return false;
        }
        // Capturing needs all three: being the home station's representative, holding the flag and
        // clicking the currently assigned target.
        SubwayScenarioData.StationState home = data.stations().get(participant.station);
        if (home == null || !player.getUUID().equals(home.representative)) {
            player.displayClientMessage(Component.literal(
                    "Only your station's representative has authority over its flag.")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        if (!hasFlagInHand(player)) {
            player.displayClientMessage(Component.literal(
                    "Carry your station's white flag to occupy a flagpole.").withStyle(ChatFormatting.RED), true);
            return true;
        }
        if (targetStation != home.targetStation) {
            player.displayClientMessage(Component.literal(
                    "Your assigned target is Station " + home.targetStation + ".")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        captureStation(player, targetStation);
        return true;
    }

    /**
     * Returns 1 to 6 for a click on a centre or the banner spot above it, and 0 for any other
     * position.
     */
    private static int stationAtFlagpole(BlockPos pos) {
        for (int i = 0; i < STATION_CENTERS.size(); i++) {
            BlockPos center = world(STATION_CENTERS.get(i));
            if (pos.equals(center) || pos.equals(center.above())) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Stations owned by the same station belong to one group, and a capture takes the whole losing
     * group down. The group is collected before the target changes owner. Every member of it
     * except the capturer is then killed, including the target's own members.
     */
    private static void captureStation(ServerPlayer representative, int targetStation) {
        MinecraftServer server = representative.getServer();
        SubwayScenarioData data = SubwayScenarioData.get(server);
        SubwayScenarioData.PlayerState winner = data.players().get(representative.getUUID());
        if (winner == null) {
            return;
        }
        SubwayScenarioData.StationState attacking = data.station(winner.station);
        SubwayScenarioData.StationState target = data.station(targetStation);
        int winningOwner = attacking.ownerStation;
        int losingOwner = target.ownerStation;
        if (winningOwner == losingOwner) {
            return;
        }
        Set<Integer> losingStations = stationGroup(data, losingOwner);
        target.ownerStation = winningOwner;
        target.representative = attacking.representative;
        target.representativeNpc = attacking.representativeNpc;
        eliminateStationGroup(server, losingStations, representative.getUUID());

        // Each capture resets the 30-minute checkpoint clock and points the attacker at the next
        // enemy station. The first capture opens the hidden King's Road card.
        winner.captures++;
        winner.lastCaptureTick = server.overworld().getGameTime();
        attacking.targetStation = nextEnemyStation(data, winningOwner, targetStation);
        giveFlagToPlayer(representative);
        data.changed();
        CoinManager.add(representative, 100_000L);
        ScenarioTensuraMenus.queueResult(representative, true, "Struggle for the Flag", "C",
                "Occupy Station " + targetStation, "Station captured", "100,000 Coins", "???");
        if (winner.captures == 1) {
            openKingsRoad(representative);
        }
        checkKingsRoad(representative, data);

        server.getPlayerList().broadcastSystemMessage(Component.literal(
                "Station " + targetStation + " was occupied by Station "
                        + winner.station + "!").withStyle(ChatFormatting.GOLD), false);
        checkFinalTrigger(server, data);
    }

    /**
     * Walks the stations after afterStation in cyclic order. With afterStation 5, offsets 1 to 6
     * visit 6, 1, 2, 3, 4 and 5. Returns 0 when every station has the given owner, and callers
     * treat 0 as no valid target.
     */
    private static int nextEnemyStation(SubwayScenarioData data, int owner, int afterStation) {
        for (int offset = 1; offset <= 6; offset++) {
            int candidate = Math.floorMod(afterStation - 1 + offset, 6) + 1;
            SubwayScenarioData.StationState state = data.stations().get(candidate);
            if (state != null && state.ownerStation != owner) {
                return candidate;
            }
        }
        return 0;
    }

    /**
     * The NPC version of captureStation. It requires the NPC to be the attacker's representative
     * and the station to be its current target. If the target already belongs to the attacker's
     * group, it only advances to the next enemy. It gives no coins, result card or King's Road
     * progress.
     */
    private static void captureStationNpc(MinecraftServer server, SubwayScenarioData data,
                                          NpcIncarnationEntity representative, int stationNumber,
                                          int targetStation) {
        SubwayScenarioData.StationState attacking = data.stations().get(stationNumber);
        SubwayScenarioData.StationState target = data.stations().get(targetStation);
        if (attacking == null || target == null || attacking.targetStation != targetStation
                || !representative.getUUID().equals(attacking.representative)) {
            return;
        }
        int winningOwner = attacking.ownerStation;
        int losingOwner = target.ownerStation;
        if (winningOwner == losingOwner) {
            attacking.targetStation = nextEnemyStation(data, winningOwner, targetStation);
            data.changed();
            return;
        }
        Set<Integer> losingStations = stationGroup(data, losingOwner);
        target.ownerStation = winningOwner;
        target.representative = attacking.representative;
        target.representativeNpc = true;
        eliminateStationGroup(server, losingStations, representative.getUUID());
        attacking.targetStation = nextEnemyStation(data, winningOwner, targetStation);
        giveFlagToNpc(representative);
        data.changed();
        server.getPlayerList().broadcastSystemMessage(Component.literal(
                "Station " + targetStation + " was occupied by Station "
                        + stationNumber + "!").withStyle(ChatFormatting.GOLD), false);
        checkFinalTrigger(server, data);
    }

    /**
     * Collects every station number whose ownerStation matches, including the owner station itself
     * when it still owns itself.
     */
    private static Set<Integer> stationGroup(SubwayScenarioData data, int ownerStation) {
        Set<Integer> stations = new HashSet<>();
        data.stations().forEach((number, state) -> {
            if (state.ownerStation == ownerStation) {
                stations.add(number);
            }
        });
        return stations;
    }

    /**
     * Each victim is tagged as executed before the lethal damage. onDeath then skips the
     * representative transfer, and onLoginOrRespawn sends an executed player home. With a null
     * exempt id nobody is spared, which is how the checkpoint failure kills the player's own
     * group.
     */
    private static void eliminateStationGroup(MinecraftServer server, Set<Integer> stationNumbers,
                                              UUID exempt) {
        SubwayScenarioData data = SubwayScenarioData.get(server);
        for (SubwayScenarioData.PlayerState member : data.players().values()) {
            if (!stationNumbers.contains(member.station) || member.player.equals(exempt)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(member.player);
            if (player != null && player.isAlive()) {
                player.getPersistentData().putBoolean("JeremisSubwayExecuted", true);
                player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
            }
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) {
            return;
        }
        AABB bounds = SUBWAY_BOUNDS.inflate(2.0D);
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class, bounds, value ->
                value.getPersistentData().getBoolean(TAG_SUBWAY_NPC) && value.isAlive())) {
            int stationNumber = npc.getPersistentData().getInt(TAG_STATION);
            if (stationNumbers.contains(stationNumber) && !npc.getUUID().equals(exempt)) {
                npc.getPersistentData().putBoolean("JeremisSubwayExecuted", true);
                npc.hurt(npc.damageSources().genericKill(), Float.MAX_VALUE);
            }
        }
    }

    private static void openKingsRoad(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "Hidden"),
                info("DIFFICULTY", "A"),
                info("CLEAR CONDITIONS", "Take over at least 3 stations and defeat 25 entities inside the subway."),
                info("TIME LIMIT", "2 hours"),
                info("REWARD", "The attribute of a King"),
                info("FAILURE", "If you fail to take over one station per 30 minutes, you and your group die."));
        ScenarioTensuraMenus.queueOpen(player, current -> TensuraListMenu.open(current,
                TensuraListMenu.Kind.SCENARIO_POPUP, "HIDDEN SCENARIO — KING'S ROAD",
                "", "subway_kings_road", entries));
    }

    /**
     * Completes at most once per player, needing at least 3 captures and at least 25 subway kills.
     * Both capture and kill paths call it, so whichever threshold is reached last triggers the
     * title choice.
     */
    private static void checkKingsRoad(ServerPlayer player, SubwayScenarioData data) {
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null || state.kingsRoadComplete || state.captures < 3 || state.kills < 25) {
            return;
        }
        state.kingsRoadComplete = true;
        data.changed();
        openKingTitleChoice(player, data);
    }

    /**
     * Titles already claimed by anyone in the run are hidden. Each remaining title carries an
     * action like "subway_title|king_of_solitude". An empty list shows a single informational row
     * instead.
     */
    private static void openKingTitleChoice(ServerPlayer player, SubwayScenarioData data) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String title : KING_TITLES) {
            if (data.claimedKingTitles().contains(title)) {
                continue;
            }
            entries.add(new TensuraListMenu.Entry(title, "Choose this globally unique King attribute.",
                    "subway_title|" + title.toLowerCase(Locale.ROOT).replace(' ', '_'),
                    "minecraft:golden_helmet"));
        }
        if (entries.isEmpty()) {
            entries.add(info("NO TITLES REMAIN", "Every King attribute has already been claimed."));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
                "KING'S ROAD CLEARED — CHOOSE YOUR ATTRIBUTE", "", "subway_title", entries);
    }

    /**
     * Returns false for actions that are not title picks, so other handlers can take them. A pick
     * counts only for a player who has cleared King's Road and has no title yet. If claimKingTitle
     * reports the title as taken, the player gets a refreshed menu.
     */
    public static boolean handlePopup(ServerPlayer player, String action) {
        if (player == null || action == null || !action.startsWith("subway_title|")) {
            return false;
        }
        String token = action.substring("subway_title|".length());
        String selected = KING_TITLES.stream().filter(title ->
                title.toLowerCase(Locale.ROOT).replace(' ', '_').equals(token)).findFirst().orElse(null);
        if (selected == null) {
            return false;
        }
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null || !state.kingsRoadComplete || state.kingTitle != null && !state.kingTitle.isBlank()) {
            return false;
        }
        if (!data.claimKingTitle(selected)) {
            player.sendSystemMessage(Component.literal(
                    "That King attribute was claimed first by someone else.").withStyle(ChatFormatting.RED));
            openKingTitleChoice(player, data);
            return true;
        }
        state.kingTitle = selected;
        data.changed();
        CompoundTag personal = playerData(player);
        personal.putString("KingTitle", selected);
        // No Killing starts at 100 karma, which is exactly the threshold tryKingResurrection
        // requires.
        if ("King of No Killing".equals(selected)) {
            personal.putInt("KingKarma", 100);
        }
        savePlayerData(player, personal);
        player.sendSystemMessage(Component.literal("You received the attribute: " + selected)
                .withStyle(ChatFormatting.GOLD));
        checkFinalTrigger(player.getServer(), data);
        return true;
    }

    /**
     * When the two hours run out, every online living participant takes lethal damage. One who
     * survives it is sent home, and all of them get a failed result. The run is then cleaned and
     * reset.
     */
    private static void tickStruggle(MinecraftServer server, ServerLevel level,
                                     SubwayScenarioData data, long now) {
        if (now >= data.phaseEnds()) {
            for (SubwayScenarioData.PlayerState participant : data.players().values()) {
                ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
                if (player != null && player.isAlive()) {
                    player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
                    if (player.isAlive()) {
                        returnToEntrance(player);
                    }
                    ScenarioTensuraMenus.queueResult(player, false, "Struggle for the Flag", "C",
                            "Occupy the assigned station", "Time expired", "—", "Death");
                }
            }
            cleanupSubwayActors(level);
            data.resetRun();
            return;
        }

        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player == null) {
                continue;
            }
            // Each second the representative is re-armed and every other member of an elected
            // station is disarmed. At an unelected station, only the current holder keeps a flag.
            SubwayScenarioData.StationState homeStation = data.stations().get(participant.station);
            if (homeStation != null && homeStation.representative != null) {
                if (player.getUUID().equals(homeStation.representative)) {
                    giveFlagToPlayer(player);
                } else if (hasFlagInHand(player)) {
                    removeScenarioFlags(player);
                }
                // A player who has captured at least once but not finished King's Road must
                // capture again within 36000 ticks of the last capture. Otherwise the player's
                // whole owner group, the player included, is executed and the clock restarts.
                if (participant.captures > 0 && !participant.kingsRoadComplete
                        && now - participant.lastCaptureTick > KING_CHECKPOINT) {
                    int owner = data.station(participant.station).ownerStation;
                    eliminateStationGroup(server, stationGroup(data, owner), null);
                    participant.lastCaptureTick = now;
                    data.changed();
                    continue;
                }
                checkKingsRoad(player, data);
                // Unlike the gathering bar, this countdown rounds down.
                long seconds = Math.max(0L, (data.phaseEnds() - now) / 20L);
                player.displayClientMessage(Component.literal("Struggle for the Flag • Station "
                                + participant.station + " → "
                                + data.station(participant.station).targetStation + " • "
                                + participant.captures + " captures • " + participant.kills
                                + "/25 subway defeats • " + formatTime(seconds))
                        .withStyle(ChatFormatting.GOLD), true);
            } else if (homeStation != null && player.getUUID().equals(homeStation.flagHolder)) {
                giveFlagToPlayer(player);
            } else if (hasFlagInHand(player)) {
                removeScenarioFlags(player);
            }
        }
        checkFinalTrigger(server, data);
    }

    /**
     * Markers only react to online, living, active participants standing in the subway level. Live
     * marker entities are grouped by marker key once per pass, and the four lists then share that
     * map.
     */
    private static void tickMarkerSpawns(MinecraftServer server, ServerLevel level,
                                         SubwayScenarioData data, long now) {
        List<ServerPlayer> participants = new ArrayList<>();
        for (UUID id : data.players().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && player.level() == level && player.isAlive() && isActiveParticipant(player)) {
                participants.add(player);
            }
        }
        if (participants.isEmpty()) {
            return;
        }
        Map<String, List<Entity>> activeByMarker = new HashMap<>();
        for (Entity entity : level.getEntities((Entity) null, SUBWAY_BOUNDS, value ->
                value.isAlive() && !value.getPersistentData().getString(TAG_SUBWAY_MARKER).isBlank())) {
            activeByMarker.computeIfAbsent(entity.getPersistentData().getString(TAG_SUBWAY_MARKER),
                    key -> new ArrayList<>()).add(entity);
        }

        tickMarkers(level, data, now, "gold", GOLD_MARKERS, participants, activeByMarker);
        tickMarkers(level, data, now, "redstone", REDSTONE_MARKERS, participants, activeByMarker);
        tickMarkers(level, data, now, "copper", COPPER_MARKERS, participants, activeByMarker);
        tickMarkers(level, data, now, "coal", COAL_MARKERS, participants, activeByMarker);
    }

    /**
     * Stored respawn values encode the marker state. Long.MAX_VALUE means a group is out, 0 means
     * ready, and any other value is the earliest tick the group may return. A live group is
     * discarded and marked ready once every participant is 15 or more blocks away. A group that
     * vanished while marked out gets ready or a 4-minute cooldown, depending on distance.
     */
    private static void tickMarkers(ServerLevel level, SubwayScenarioData data, long now,
                                    String kind, List<BlockPos> markers,
                                    List<ServerPlayer> participants,
                                    Map<String, List<Entity>> activeByMarker) {
        for (int i = 0; i < markers.size(); i++) {
            BlockPos marker = world(markers.get(i));
            String key = kind + ":" + i;
            Vec3 center = Vec3.atCenterOf(marker);
            double nearestDistanceSq = participants.stream()
                    .mapToDouble(player -> player.distanceToSqr(center)).min().orElse(Double.MAX_VALUE);
            List<Entity> active = activeByMarker.getOrDefault(key, List.of());
            if (!active.isEmpty()) {
                if (nearestDistanceSq >= MARKER_DESPAWN_DISTANCE_SQ) {
                    active.forEach(Entity::discard);
                    data.markerRespawn(key, 0L);
                } else if (data.markerRespawn(key) != Long.MAX_VALUE) {
                    data.markerRespawn(key, Long.MAX_VALUE);
                }
                continue;
            }
            long respawn = data.markerRespawn(key);
            if (respawn == Long.MAX_VALUE) {
                data.markerRespawn(key, nearestDistanceSq >= MARKER_DESPAWN_DISTANCE_SQ ? 0L : now + MARKER_RESPAWN);
                continue;
            }
            // A ready marker spawns only when someone is within 5 blocks, for example at squared
            // distance 16. The group appears two blocks above the marker. It is marked out only if
            // at least one entity actually spawned, so a failed spawn retries next second.
            if (respawn > now || nearestDistanceSq > MARKER_SPAWN_DISTANCE_SQ) {
                continue;
            }
            BlockPos spawn = marker.above(2);
            if (spawnMarkerGroup(level, data, kind, key, spawn) > 0) {
                data.markerRespawn(key, Long.MAX_VALUE);
            }
        }
    }

    /**
     * Returns how many entities were added. Gold spawns one constellation and redstone five
     * A-grade incarnations. Copper spawns two wasps, an armorsaurus and three serpents on six ring
     * slots. Coal spawns five direwolves on five slots.
     */
    private static int spawnMarkerGroup(ServerLevel level, SubwayScenarioData data,
                                        String kind, String key, BlockPos spawn) {
        return switch (kind) {
            case "gold" -> spawnHistoricalConstellation(level, key, spawn) ? 1 : 0;
            case "redstone" -> {
                int spawned = 0;
                for (int i = 0; i < 5; i++) {
                    if (spawnStrongNeutralIncarnation(level, data, key, spawn, i)) {
                        spawned++;
                    }
                }
                yield spawned;
            }
            case "copper" -> {
                int spawned = 0;
                if (spawnPackMob(level, key, spawn, MonsterEntityTypes.ARMY_WASP.get(), 0, 6)) {
                    spawned++;
                }
                if (spawnPackMob(level, key, spawn, MonsterEntityTypes.ARMY_WASP.get(), 1, 6)) {
                    spawned++;
                }
                if (spawnPackMob(level, key, spawn, MonsterEntityTypes.ARMORSAURUS.get(), 2, 6)) {
                    spawned++;
                }
                for (int i = 0; i < 3; i++) {
                    if (spawnPackMob(level, key, spawn, MonsterEntityTypes.TEMPEST_SERPENT.get(), 3 + i, 6)) {
                        spawned++;
                    }
                }
                yield spawned;
            }
            case "coal" -> {
                int spawned = 0;
                for (int i = 0; i < 5; i++) {
                    if (spawnPackMob(level, key, spawn, MonsterEntityTypes.DIREWOLF.get(), i, 5)) {
                        spawned++;
                    }
                }
                yield spawned;
            }
            default -> 0;
        };
    }

    /**
     * Attributes are set before the entity is added, and energy and existence values after it.
     * Health is filled last so the raised maximum starts full.
     */
    private static boolean spawnHistoricalConstellation(ServerLevel level, String key, BlockPos spawn) {
        ConstellationManifestationEntity entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level);
        if (entity == null) {
            return false;
        }
        NpcConstellation constellation = NpcConstellation.GORYEOS_FIRST_SWORD;
        entity.setConstellationId(constellation.id());
        entity.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        entity.setCustomName(Component.literal("Historical Constellation: "
                + constellation.displayName()).withStyle(ChatFormatting.GOLD));
        entity.setCustomNameVisible(true);
        tagMarkerEntity(entity, key);

        setAttribute(entity, Attributes.MAX_HEALTH, 2_000.0D);
        setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 5_000.0D);
        setAttribute(entity, Attributes.ARMOR, 26.0D);
        setAttribute(entity, Attributes.ARMOR_TOUGHNESS, 16.0D);
        setAttribute(entity, Attributes.MOVEMENT_SPEED, 0.38D);
        setAttribute(entity, Attributes.FOLLOW_RANGE, 96.0D);
        if (!level.addFreshEntity(entity)) {
            return false;
        }
        ManifestationManager.prepareExternalConstellation(entity, constellation);
        ConstellationDefenseHelper.applyGradeSpiritualDefense(entity, NpcConstellation.Grade.HISTORICAL);
        EnergyHelper.setBaseMaxEP(entity, 10_000_000D);
        EnergyHelper.setMaxMagicule(entity, 20_000_000D);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(10_000_000D);
        existence.setMagicule(20_000_000D);
        existence.setSpiritualHealth(5_000.0D);
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        entity.setHealth(entity.getMaxHealth());
        return true;
    }

    private static boolean spawnStrongNeutralIncarnation(ServerLevel level, SubwayScenarioData data,
                                                         String key, BlockPos spawn, int index) {
        // Five slots at radius 2, rounded to whole blocks. Index 1 sits at 72°, where cos × 2 ≈
        // 0.62 rounds to 1 and sin × 2 ≈ 1.90 rounds to 2, giving offset (1, 0, 2).
        double angle = Math.PI * 2.0D * index / 5.0D;
        BlockPos at = spawn.offset((int) Math.round(Math.cos(angle) * 2.0D), 0,
                (int) Math.round(Math.sin(angle) * 2.0D));
        NpcIncarnationEntity npc = NpcIncarnationManager.spawn(level, at, WorldScenarioManager.Grade.A,
                NpcIncarnationData.ScenarioScope.PERSONAL, data.runId());
        if (npc == null) {
            return false;
        }
        tagMarkerEntity(npc, key);
        npc.getPersistentData().putBoolean("JeremisSubwayNeutral", true);
        // Maximum health is raised to at least 500 but kept when the spawned NPC already has more.
        setAttribute(npc, Attributes.MAX_HEALTH, Math.max(500.0D, npc.getMaxHealth()));
        setAttribute(npc, Attributes.ATTACK_DAMAGE, 75.0D);
        setAttribute(npc, Attributes.ARMOR, 24.0D);
        npc.setHealth(npc.getMaxHealth());
        return true;
    }

    /**
     * Entity types that do not create a Mob are rejected. Positions stay unrounded on a ring of
     * radius 2, and packSize is kept at least 1 before dividing.
     */
    private static boolean spawnPackMob(ServerLevel level, String key, BlockPos spawn,
                                        EntityType<?> type, int index, int packSize) {
        Entity created = type.create(level);
        if (!(created instanceof Mob mob)) {
            return false;
        }
        double angle = Math.PI * 2.0D * index / Math.max(1, packSize);
        mob.moveTo(spawn.getX() + 0.5D + Math.cos(angle) * 2.0D, spawn.getY(),
                spawn.getZ() + 0.5D + Math.sin(angle) * 2.0D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        tagMarkerEntity(mob, key);
        mob.setPersistenceRequired();
        return level.addFreshEntity(mob);
    }

    /**
     * Every marker spawn is tagged as a subway enemy with its marker key and, when a run exists,
     * the run id. That lets cleanup, friendly-fire checks and recordMarkerDefeat find it.
     */
    private static void tagMarkerEntity(Entity entity, String key) {
        entity.getPersistentData().putBoolean(TAG_SUBWAY_ENEMY, true);
        entity.getPersistentData().putString(TAG_SUBWAY_MARKER, key);
        MinecraftServer server = entity.getServer();
        UUID runId = server == null ? null : SubwayScenarioData.get(server).runId();
        if (runId != null) {
            entity.getPersistentData().putUUID(TAG_RUN, runId);
        }
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
    }

    private static void tickStationNpcAi(MinecraftServer server, ServerLevel level,
                                         SubwayScenarioData data) {
        // During the struggle, any station still lacking a roster is populated and given its
        // banner before the NPCs are driven.
        if ("struggle".equals(data.phase())) {
            for (int stationNumber = 1; stationNumber <= 6; stationNumber++) {
                SubwayScenarioData.StationState state = data.station(stationNumber);
                if (!state.npcRosterInitialized) {
                    ensureStationContent(level, data, stationNumber);
                    ensureFlag(level, stationNumber);
                }
            }
        }
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class,
                SUBWAY_BOUNDS, value -> value.isAlive() && value.getPersistentData().getBoolean(TAG_SUBWAY_NPC))) {
            int stationNumber = npc.getPersistentData().getInt(TAG_STATION);
            SubwayScenarioData.StationState station = data.stations().get(stationNumber);
            if (station == null) {
                continue;
            }
            String behavior = npc.getPersistentData().getString(TAG_BEHAVIOR);
            boolean npcRepresentative = station.representative != null
                    && station.representative.equals(npc.getUUID());
            // An NPC representative whose target is still enemy-owned is forced to attack and kept
            // armed. It captures once within 3 blocks of the target's banner spot, a squared
            // distance of 9. After capturing it skips the rest of this pass.
            if ("struggle".equals(data.phase()) && npcRepresentative
                    && station.targetStation >= 1 && station.targetStation <= 6) {
                SubwayScenarioData.StationState targetState = data.stations().get(station.targetStation);
                if (targetState != null && targetState.ownerStation != station.ownerStation) {
                    behavior = "attack";
                    npc.getPersistentData().putString(TAG_BEHAVIOR, behavior);
                    giveFlagToNpc(npc);
                    BlockPos flagpole = world(STATION_CENTERS.get(station.targetStation - 1)).above();
                    if (npc.distanceToSqr(Vec3.atCenterOf(flagpole)) <= 9.0D) {
                        captureStationNpc(server, data, npc, stationNumber, station.targetStation);
                        continue;
                    }
                }
            }
            // Stay stops movement and drops the target each second, so the NPC stands still.
            if ("stay".equals(behavior)) {
                npc.getNavigation().stop();
                npc.setTarget(null);
                continue;
            }
            // Defenders engage enemies within 14 blocks and attackers within 36. An attacker with
            // nothing in range walks toward its station's target banner at speed 1.15.
            LivingEntity enemy = nearestStationEnemy(server, level, data, npc, station.ownerStation,
                    "defend".equals(behavior) ? 14.0D : 36.0D);
            if (enemy != null) {
                npc.setTarget(enemy);
            } else if ("attack".equals(behavior)) {
                SubwayScenarioData.StationState home = data.stations().get(stationNumber);
                int targetNumber = home == null ? 0 : home.targetStation;
                if (targetNumber >= 1 && targetNumber <= 6) {
                    BlockPos target = world(STATION_CENTERS.get(targetNumber - 1)).above();
                    npc.getNavigation().moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 1.15D);
                }
            }
        }
        // Marker enemies are retargeted each second onto the nearest participant or station NPC
        // within 24 blocks. With nothing in range they keep their current target.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, SUBWAY_BOUNDS,
                value -> value.isAlive() && value.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY))) {
            LivingEntity target = nearestScenarioParticipant(server, level, data, mob);
            if (target != null) {
                mob.setTarget(target);
            }
        }
    }

    /**
     * Enemies are participants and station NPCs whose station belongs to a different owner group.
     * Players must be in the same level and within range. The nearest by squared distance wins.
     */
    private static LivingEntity nearestStationEnemy(MinecraftServer server, ServerLevel level,
                                                    SubwayScenarioData data, LivingEntity origin,
                                                    int ownerStation, double range) {
        List<LivingEntity> candidates = new ArrayList<>();
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            SubwayScenarioData.StationState theirStation = data.stations().get(participant.station);
            if (theirStation == null || theirStation.ownerStation == ownerStation) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && player.level() == level && player.isAlive()
                    && player.distanceToSqr(origin) <= range * range) {
                candidates.add(player);
            }
        }
        candidates.addAll(level.getEntitiesOfClass(NpcIncarnationEntity.class,
                origin.getBoundingBox().inflate(range), npc -> npc.isAlive()
                        && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                        && stationOwner(data, npc.getPersistentData().getInt(TAG_STATION)) != ownerStation));
        return candidates.stream().min(Comparator.comparingDouble(origin::distanceToSqr)).orElse(null);
    }

    /**
     * Unlike nearestStationEnemy this ignores ownership: any listed participant in the level or
     * any station NPC within 24 blocks can be chosen.
     */
    private static LivingEntity nearestScenarioParticipant(MinecraftServer server, ServerLevel level,
                                                           SubwayScenarioData data, LivingEntity origin) {
        List<LivingEntity> candidates = new ArrayList<>();
        for (UUID id : data.players().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && player.level() == level && player.isAlive()
                    && player.distanceToSqr(origin) <= 24.0D * 24.0D) {
                candidates.add(player);
            }
        }
        candidates.addAll(level.getEntitiesOfClass(NpcIncarnationEntity.class,
                origin.getBoundingBox().inflate(24.0D), npc -> npc.isAlive()
                        && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)));
        return candidates.stream().min(Comparator.comparingDouble(origin::distanceToSqr)).orElse(null);
    }

    /**
     * An unknown station number is treated as owning itself.
     */
    private static int stationOwner(SubwayScenarioData data, int station) {
        SubwayScenarioData.StationState state = data.stations().get(station);
        return state == null ? station : state.ownerStation;
    }

    /**
     * Entities without the attribute are left unchanged instead of failing.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Only acts during the struggle. In singleplayer the final starts once all six stations share
     * one owner, and the finalist is the first participant whose home is that owner. In
     * multiplayer it needs at least two online players who have cleared King's Road and chosen a
     * title.
     */
    private static void checkFinalTrigger(MinecraftServer server, SubwayScenarioData data) {
        if (!"struggle".equals(data.phase())) {
            return;
        }
        List<SubwayScenarioData.PlayerState> kings = data.players().values().stream()
                .filter(value -> value.kingsRoadComplete && value.kingTitle != null && !value.kingTitle.isBlank())
                .filter(value -> server.getPlayerList().getPlayer(value.player) != null)
                .toList();
        if (server.isSingleplayer()) {
            if (data.stations().size() < 6) {
                return;
            }
            Set<Integer> owners = new HashSet<>();
            data.stations().values().forEach(value -> owners.add(value.ownerStation));
            if (owners.size() != 1) {
                return;
            }
            int owner = owners.iterator().next();
            SubwayScenarioData.PlayerState solo = data.players().values().stream()
                    .filter(value -> value.station == owner).findFirst().orElse(null);
            if (solo != null) {
                startFinal(server, data, List.of(solo));
            }
        } else if (kings.size() >= 2) {
            startFinal(server, data, kings);
        }
    }

    /**
     * Every online participant is marked finalist or not, and non-finalists are sent home.
     * Finalists stand on a circle of radius 12 around (0.5, 8, 0.5). With two of them, angles 0
     * and π place them at x 12.5 and x −11.5. The phase switches last, after everyone is placed.
     */
    private static void startFinal(MinecraftServer server, SubwayScenarioData data,
                                   List<SubwayScenarioData.PlayerState> kings) {
        if (!"struggle".equals(data.phase()) || kings.isEmpty()) {
            return;
        }
        ServerLevel arena = server.getLevel(DIMENSION);
        if (arena == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        Set<UUID> finalistIds = new LinkedHashSet<>();
        for (SubwayScenarioData.PlayerState king : kings) {
            finalistIds.add(king.player);
        }
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player == null) {
                continue;
            }
            CompoundTag personal = playerData(player);
            personal.putBoolean("Finalist", finalistIds.contains(player.getUUID()));
            savePlayerData(player, personal);
            player.getPersistentData().remove("JeremisSubwayFinalLow");
            if (!finalistIds.contains(player.getUUID())) {
                returnToEntrance(player);
            }
        }
        int index = 0;
        for (UUID id : finalistIds) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            double angle = Math.PI * 2.0D * index++ / Math.max(1, finalistIds.size());
            player.teleportTo(arena, Math.cos(angle) * 12.0D + 0.5D, 8.0D,
                    Math.sin(angle) * 12.0D + 0.5D, Set.of(), 0.0F, 0.0F);
            openFinalCard(player, server.isSingleplayer());
        }
        if (server.isSingleplayer()) {
            spawnNarrativeFinalOpponent(arena, finalistIds.iterator().next());
        }
        data.begin("final", now + FINAL_TIME);
    }

    private static void openFinalCard(ServerPlayer player, boolean singleplayer) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "Main"),
                info("DIFFICULTY", "A"),
                info("CLEAR CONDITIONS", singleplayer
                        ? "Bring the Narrative-grade Constellation to 5% health."
                        : "Bring every other King to 5% health."),
                info("TIME LIMIT", "20 minutes"),
                info("REWARD", "100,000 Coins • Ultimate King"),
                info("FAILURE", "—"),
                info("ENTRY", "Only challengers who completed King's Road may participate."));
        ScenarioTensuraMenus.queueOpen(player, current -> TensuraListMenu.open(current,
                TensuraListMenu.Kind.SCENARIO_POPUP, "MAIN SCENARIO #4 — THE KING'S QUALIFICATIONS",
                "", "subway_final", entries));
    }

    /**
     * Stands 10 blocks east of the arena centre facing the finalists. It is tagged as the final
     * boss of this run. Its target's UUID is stored so onDeath can credit that player even when
     * the killing blow comes from something else.
     */
    private static void spawnNarrativeFinalOpponent(ServerLevel level, UUID targetId) {
        ConstellationManifestationEntity entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level);
        if (entity == null) {
            return;
        }
        NpcConstellation constellation = NpcConstellation.QUEEN_OF_THE_DARKEST_SPRING;
        entity.setConstellationId(constellation.id());
        entity.moveTo(10.5D, 8.0D, 0.5D, 180.0F, 0.0F);
        entity.setCustomName(Component.literal("Narrative Constellation: "
                + constellation.displayName()).withStyle(ChatFormatting.DARK_PURPLE));
        entity.setCustomNameVisible(true);
        entity.getPersistentData().putBoolean(TAG_FINAL_BOSS, true);
        UUID runId = SubwayScenarioData.get(level.getServer()).runId();
        if (runId != null) {
            entity.getPersistentData().putUUID(TAG_RUN, runId);
        }
        entity.getPersistentData().putUUID("JeremisSubwayFinalTarget", targetId);
        entity.setPersistenceRequired();
        setAttribute(entity, Attributes.MAX_HEALTH, 4_000.0D);
        setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 7_500.0D);
        setAttribute(entity, Attributes.ARMOR, 26.0D);
        setAttribute(entity, Attributes.ARMOR_TOUGHNESS, 14.0D);
        setAttribute(entity, Attributes.MOVEMENT_SPEED, 0.42D);
        setAttribute(entity, Attributes.FOLLOW_RANGE, 128.0D);
        if (!level.addFreshEntity(entity)) {
            return;
        }
        ManifestationManager.prepareExternalConstellation(entity, constellation);
        ConstellationDefenseHelper.applyGradeSpiritualDefense(entity, NpcConstellation.Grade.NARRATIVE);
        EnergyHelper.setBaseMaxEP(entity, 50_000_000D);
        EnergyHelper.setMaxMagicule(entity, 100_000_000D);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(50_000_000D);
        existence.setMagicule(100_000_000D);
        existence.setSpiritualHealth(7_500.0D);
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        entity.setHealth(entity.getMaxHealth());
        ServerPlayer target = level.getServer().getPlayerList().getPlayer(targetId);
        if (target != null) {
            entity.setTarget(target);
        }
    }

    /**
     * On timeout finalists are sent home without a result card and the run is reset. Otherwise
     * finalists see the remaining time, rounded down.
     */
    private static void tickFinal(MinecraftServer server, ServerLevel level,
                                  SubwayScenarioData data, long now) {
        if (now >= data.phaseEnds()) {
            for (SubwayScenarioData.PlayerState participant : data.players().values()) {
                ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
                if (player != null && playerData(player).getBoolean("Finalist")) {
                    returnToEntrance(player);
                }
            }
            cleanupSubwayActors(level);
            data.resetRun();
            return;
        }
        long seconds = Math.max(0L, (data.phaseEnds() - now) / 20L);
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && playerData(player).getBoolean("Finalist")) {
                player.displayClientMessage(Component.literal("The King's Qualifications • "
                        + formatTime(seconds)).withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    /**
     * Returning true tells the caller to cancel the damage. Friendly fire is cancelled first. Any
     * positive hit on a player or NPC holding a flag then makes it drop the flag, but that damage
     * still lands. During the final, only hits from finalists are checked against the 5% rule.
     */
    public static boolean onIncomingDamage(LivingEntity target, Entity attacker, float amount) {
        if (target == null || target.level().isClientSide()) {
            return false;
        }
        if (friendlySubwayDamage(target, attacker)) {
            return true;
        }
        SubwayScenarioData data = SubwayScenarioData.get(target.level().getServer());
        if (target instanceof ServerPlayer player && isActiveParticipant(player)) {
            CompoundTag personal = playerData(player);
            int station = personal.getInt(HOLDING_STATION);
            if (station > 0 && amount > 0.0F) {
                failFlagHold(player, station);
            }
        } else if (target instanceof NpcIncarnationEntity npc
                && npc.getPersistentData().getInt(HOLDING_STATION) > 0 && amount > 0.0F) {
            int station = npc.getPersistentData().getInt(HOLDING_STATION);
            failNpcFlagHold(npc, station, attacker);
        }

        if (!"final".equals(data.phase()) || amount <= 0.0F) {
            return false;
        }
        ServerPlayer winner = attacker instanceof ServerPlayer player
                && playerData(player).getBoolean("Finalist") ? player : null;
        if (winner == null) {
            return false;
        }
        boolean finalistTarget = target instanceof ServerPlayer player
                && playerData(player).getBoolean("Finalist")
                || target.getPersistentData().getBoolean(TAG_FINAL_BOSS);
        // A hit that would leave a finalist or the boss at or below 5% of max health ends the
        // duel. With 20 max health the threshold is 1.0, so a target at 3 taking 2.5 qualifies. A
        // player target is marked low, and while any other finalist is not yet low, its health is
        // clamped to 1.0 and the hit cancelled.
        if (finalistTarget && target.getHealth() - amount <= target.getMaxHealth() * 0.05F) {
            if (target instanceof ServerPlayer) {
                target.getPersistentData().putBoolean("JeremisSubwayFinalLow", true);
                if (!allOtherFinalistsLow(winner)) {
                    target.setHealth(Math.min(target.getHealth(), target.getMaxHealth() * 0.05F));
                    return true;
                }
            }
            completeFinal(winner);
            return true;
        }
        return false;
    }

    /**
     * The winner is excluded, so this is true once every other online finalist has been pushed to
     * 5%.
     */
    private static boolean allOtherFinalistsLow(ServerPlayer winner) {
        MinecraftServer server = winner.getServer();
        for (SubwayScenarioData.PlayerState participant : SubwayScenarioData.get(server).players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && player != winner && playerData(player).getBoolean("Finalist")
                    && !player.getPersistentData().getBoolean("JeremisSubwayFinalLow")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marker enemies never hurt each other, and station NPCs never hurt NPCs of the same owner
     * group, captured stations included. Players are not covered here.
     */
    private static boolean friendlySubwayDamage(LivingEntity target, Entity attacker) {
        if (!(attacker instanceof LivingEntity source)) {
            return false;
        }
        if (target.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY)
                && source.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY)) {
            return true;
        }
        if (target.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                && source.getPersistentData().getBoolean(TAG_SUBWAY_NPC)) {
            MinecraftServer server = target.level().getServer();
            SubwayScenarioData data = SubwayScenarioData.get(server);
            int left = stationOwner(data, target.getPersistentData().getInt(TAG_STATION));
            int right = stationOwner(data, source.getPersistentData().getInt(TAG_STATION));
            return left == right;
        }
        return false;
    }

    /**
     * Ignored when the player is no longer the station's recorded holder. Otherwise the hold ends
     * and the banner returns.
     */
    private static void failFlagHold(ServerPlayer player, int station) {
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.StationState state = data.station(station);
        if (!player.getUUID().equals(state.flagHolder)) {
            return;
        }
        clearFlagHolder(data, station, player);
        ensureFlag(player.serverLevel(), station);
        player.sendSystemMessage(Component.literal("You were hit and dropped Station "
                + station + "'s flag.").withStyle(ChatFormatting.RED));
    }

    /**
     * An NPC hit while holding stops volunteering, so it no longer claims again unless the
     * fallback in tickRepresentativeSelections re-enables it. Half the time it also turns on its
     * attacker.
     */
    private static void failNpcFlagHold(NpcIncarnationEntity npc, int station, Entity attacker) {
        SubwayScenarioData data = SubwayScenarioData.get(npc.level().getServer());
        SubwayScenarioData.StationState state = data.station(station);
        if (!npc.getUUID().equals(state.flagHolder)) {
            return;
        }
        npc.getPersistentData().putBoolean("JeremisSubwayWillClaim", false);
        clearFlagHolder(data, station, npc);
        ensureFlag((ServerLevel) npc.level(), station);
        if (attacker instanceof LivingEntity living && npc.getRandom().nextBoolean()) {
            npc.setTarget(living);
        }
    }

    /**
     * Marker bookkeeping runs for every victim. A final boss death ends the duel, crediting the
     * killer or else the stored target, and stops. Otherwise kills on subway victims count toward
     * King's Road, non-executed station representatives are replaced, and King karma is updated.
     */
    public static void onDeath(LivingEntity victim, Entity attacker) {
        if (victim == null || victim.level().isClientSide() || victim.getServer() == null) {
            return;
        }
        MinecraftServer server = victim.getServer();
        SubwayScenarioData data = SubwayScenarioData.get(server);
        recordMarkerDefeat(victim, data);
        if (victim.getPersistentData().getBoolean(TAG_FINAL_BOSS)) {
            ServerPlayer winner = attacker instanceof ServerPlayer player ? player
                    : server.getPlayerList().getPlayer(
                    victim.getPersistentData().getUUID("JeremisSubwayFinalTarget"));
            if (winner != null) {
                completeFinal(winner);
            }
            return;
        }
        if (attacker instanceof ServerPlayer killer
                && data.players().containsKey(killer.getUUID())
                && (isInsideSubway(victim)
                || victim.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                || victim.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY))) {
            SubwayScenarioData.PlayerState state = data.players().get(killer.getUUID());
            ++state.kills;
            data.changed();
            checkKingsRoad(killer, data);
        }
        if (victim instanceof NpcIncarnationEntity npc && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                && !npc.getPersistentData().getBoolean("JeremisSubwayExecuted")) {
            transferRepresentativeAfterDeath(server, data, npc, npc.getPersistentData().getInt(TAG_STATION));
        } else if (victim instanceof ServerPlayer defeated
                && data.players().containsKey(defeated.getUUID())
                && !defeated.getPersistentData().getBoolean("JeremisSubwayExecuted")) {
            SubwayScenarioData.PlayerState participant = data.players().get(defeated.getUUID());
            transferRepresentativeAfterDeath(server, data, defeated, participant.station);
        }
        updateKingKarmaOnKill(attacker, victim);
    }

    /**
     * When the last living member of a marker group dies, the marker gets a 4-minute cooldown. The
     * victim itself is excluded from the survivor check.
     */
    private static void recordMarkerDefeat(LivingEntity victim, SubwayScenarioData data) {
        if (!(victim.level() instanceof ServerLevel level)
                || (!"election".equals(data.phase()) && !"struggle".equals(data.phase()))) {
            return;
        }
        String marker = victim.getPersistentData().getString(TAG_SUBWAY_MARKER);
        if (marker.isBlank()) {
            return;
        }
        boolean groupStillAlive = !level.getEntities((Entity) null, SUBWAY_BOUNDS,
                entity -> entity != victim && entity.isAlive()
                        && marker.equals(entity.getPersistentData().getString(TAG_SUBWAY_MARKER))).isEmpty();
        if (!groupStillAlive) {
            data.markerRespawn(marker, level.getGameTime() + MARKER_RESPAWN);
        }
    }

    /**
     * Only acts when the dead entity was the representative recorded for this station. The
     * replacement may be a player or an NPC and is armed at once. When none exists, the station
     * goes back to having no representative.
     */
    private static void transferRepresentativeAfterDeath(MinecraftServer server, SubwayScenarioData data,
                                                         LivingEntity dead, int stationNumber) {
        SubwayScenarioData.StationState station = data.stations().get(stationNumber);
        if (station == null || !dead.getUUID().equals(station.representative)) {
            return;
        }
        ServerLevel level = server.getLevel(DIMENSION);
        LivingEntity replacement = level == null ? null : randomStationMember(server, level, data, stationNumber);
        station.representative = replacement == null ? null : replacement.getUUID();
        station.representativeNpc = replacement instanceof NpcIncarnationEntity;
        if (replacement instanceof ServerPlayer player) {
            giveFlagToPlayer(player);
        } else if (replacement != null) {
            giveFlagToNpc(replacement);
        }
        data.changed();
    }

    /**
     * The phase check makes this run once per final, even when both a damage event and a death
     * event reach it. The winner gets coins and followers, every online participant gets a result
     * card, finalists go home, and the boss, actors and run are cleared.
     */
    private static void completeFinal(ServerPlayer winner) {
        if (winner == null || winner.getServer() == null) {
            return;
        }
        MinecraftServer server = winner.getServer();
        SubwayScenarioData data = SubwayScenarioData.get(server);
        if (!"final".equals(data.phase())) {
            return;
        }
        CoinManager.add(winner, 100_000L);
        transferFollowers(winner, data);
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player == null) {
                continue;
            }
            boolean won = player.getUUID().equals(winner.getUUID());
            if (playerData(player).getBoolean("Finalist")) {
                returnToEntrance(player);
            }
            ScenarioTensuraMenus.queueResult(player, won, "The King's Qualifications", "A",
                    "Bring every other King to 5% health", won ? "Ultimate King" : "Defeated",
                    won ? "100,000 Coins • obedient station Incarnations" : "—", "—");
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (level != null) {
            level.getEntitiesOfClass(ConstellationManifestationEntity.class,
                            new AABB(-64, 0, -64, 64, 128, 64),
                            entity -> entity.getPersistentData().getBoolean(TAG_FINAL_BOSS))
                    .forEach(Entity::discard);
        }
        if (level != null) {
            cleanupSubwayActors(level);
        }
        data.resetRun();
    }

    /**
     * Live NPCs of the winner's owner group are bound to the winner and moved to the winner's
     * recorded return point in rows of three. Index 0 to 2 land at x + 2 to x + 4 with z + 2, and
     * index 3 starts a new row at x + 2, z + 3.
     */
    private static void transferFollowers(ServerPlayer winner, SubwayScenarioData data) {
        ServerLevel subway = winner.getServer().getLevel(DIMENSION);
        CompoundTag personal = playerData(winner);
        ResourceLocation returnId = ResourceLocation.tryParse(personal.getString(RETURN_DIMENSION));
        ServerLevel destination = returnId == null ? winner.getServer().overworld()
                : winner.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, returnId));
        if (subway == null || destination == null) {
            return;
        }
        SubwayScenarioData.PlayerState playerState = data.players().get(winner.getUUID());
        if (playerState == null) {
            return;
        }
        int owner = stationOwner(data, playerState.station);
        int index = 0;
        for (NpcIncarnationEntity npc : subway.getEntitiesOfClass(NpcIncarnationEntity.class, SUBWAY_BOUNDS,
                value -> value.isAlive() && value.getPersistentData().getBoolean(TAG_SUBWAY_NPC))) {
            if (stationOwner(data, npc.getPersistentData().getInt(TAG_STATION)) != owner) {
                continue;
            }
            npc.getPersistentData().putUUID(TAG_OBEDIENT_OWNER, winner.getUUID());
            double x = personal.getDouble("ReturnX") + 2.0D + index % 3;
            double z = personal.getDouble("ReturnZ") + 2.0D + index / 3;
            npc.teleportTo(destination, x, personal.getDouble("ReturnY"), z, Set.of(), winner.getYRot(), 0.0F);
            index++;
        }
    }

    /**
     * Once a second, each online player's bound NPCs within 96 blocks target what the player last
     * hit or what last hit the player. Otherwise they walk back when more than 8 blocks away and
     * teleport beside the player beyond 64 blocks.
     */
    private static void tickObedientFollowers(MinecraftServer server) {
        if (server.overworld().getGameTime() % 20L != 0L) {
            return;
        }
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            for (NpcIncarnationEntity npc : owner.serverLevel().getEntitiesOfClass(NpcIncarnationEntity.class,
                    owner.getBoundingBox().inflate(96.0D), value -> value.isAlive()
                            && value.getPersistentData().hasUUID(TAG_OBEDIENT_OWNER)
                            && owner.getUUID().equals(value.getPersistentData().getUUID(TAG_OBEDIENT_OWNER)))) {
                LivingEntity target = owner.getLastHurtMob();
                if (target == null || !target.isAlive()) {
                    target = owner.getLastHurtByMob();
                }
                if (target != null && target != npc) {
                    npc.setTarget(target);
                } else if (npc.distanceToSqr(owner) > 64.0D) {
                    npc.getNavigation().moveTo(owner, 1.15D);
                }
                if (npc.distanceToSqr(owner) > 64.0D * 64.0D) {
                    npc.teleportTo(owner.getX() + 2.0D, owner.getY(), owner.getZ() + 2.0D);
                }
            }
        }
    }

    /**
     * Returns true only for a No Killing king with at least 100 karma, and karma is left
     * unchanged. Health is refilled and maximum magicules rise by 5%, kept at least 1, then
     * filled: 2000 becomes 2100. The new maximum is stored as a floor that enforceKingBonuses
     * restores.
     */
    public static boolean tryKingResurrection(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag data = playerData(player);
        if (!"King of No Killing".equals(data.getString("KingTitle")) || data.getInt("KingKarma") < 100) {
            return false;
        }
        player.setHealth(player.getMaxHealth());
        double maximum = Math.max(1.0D, EnergyHelper.getMaxMagicule(player) * 1.05D);
        EnergyHelper.setMaxMagicule(player, maximum);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(maximum);
        existence.markDirty();
        data.putDouble("KingNoKillMinimumMp", Math.max(maximum, data.getDouble("KingNoKillMinimumMp")));
        savePlayerData(player, data);
        player.sendSystemMessage(Component.literal(
                "King of No Killing resurrected you and permanently increased maximum Magicules by 5%.")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Once a second every online player is checked, and any maximum magicule below the recorded
     * floor is raised back to it.
     */
    private static void enforceKingBonuses(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = playerData(player);
            double minimum = data.getDouble("KingNoKillMinimumMp");
            if (minimum > 0.0D && EnergyHelper.getMaxMagicule(player) < minimum) {
                EnergyHelper.setMaxMagicule(player, minimum);
            }
        }
    }

    /**
     * Tags an Enemy-type attacker that hits a non-Enemy victim. Killing such an attacker later
     * earns No Killing karma.
     */
    public static void recordPassiveAttacked(LivingEntity victim, Entity attacker) {
        if (victim == null || attacker == null || victim instanceof Enemy || !(attacker instanceof Enemy)) {
            return;
        }
        attacker.getPersistentData().putBoolean("JeremisSubwayAttackedPassive", true);
    }

    /**
     * Only No Killing kings are affected. Killing the same race removes the title outright.
     * Killing a tagged attacker adds 1 and killing a non-Enemy subtracts 1, so a non-Enemy that
     * had attacked a passive creature nets 0. Karma below 0 removes the title.
     */
    private static void updateKingKarmaOnKill(Entity attacker, LivingEntity victim) {
        if (!(attacker instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag data = playerData(player);
        if (!"King of No Killing".equals(data.getString("KingTitle"))) {
            return;
        }
        if (sameRace(player, victim)) {
            loseKingTitle(player, data, "You killed one of your own species.");
            return;
        }
        int karma = data.getInt("KingKarma");
        if (victim.getPersistentData().getBoolean("JeremisSubwayAttackedPassive")) {
            ++karma;
        }
        if (!(victim instanceof Enemy)) {
            --karma;
        }
        data.putInt("KingKarma", karma);
        if (karma < 0) {
            loseKingTitle(player, data, "Your karma fell below zero.");
        } else {
            savePlayerData(player, data);
        }
    }

    /**
     * Both races must resolve to the same id, and any runtime failure while reading them counts as
     * different races.
     */
    private static boolean sameRace(LivingEntity left, LivingEntity right) {
        try {
            ResourceLocation a = RaceAPI.getRaceFrom(left).getRace().map(value -> value.getRaceId()).orElse(null);
            ResourceLocation b = RaceAPI.getRaceFrom(right).getRace().map(value -> value.getRaceId()).orElse(null);
            return a != null && a.equals(b);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void loseKingTitle(ServerPlayer player, CompoundTag data, String reason) {
        data.remove("KingTitle");
        data.remove("KingKarma");
        savePlayerData(player, data);
        player.sendSystemMessage(Component.literal(
                "You lost King of No Killing. " + reason).withStyle(ChatFormatting.RED));
    }

    public static boolean protectsBlock(Level level, BlockPos pos) {
        return level != null && pos != null && isSubwayLevel(level)
                && SUBWAY_BOUNDS.contains(Vec3.atCenterOf(pos));
    }

    /**
     * Only non-player entities are kept from altering subway blocks, and only inside the subway
     * box.
     */
    public static boolean blocksEntityGriefing(Entity entity, Level level, BlockPos pos) {
        return entity != null && !(entity instanceof ServerPlayer) && protectsBlock(level, pos);
    }

    /**
     * Only players flagged ACTIVE are handled. They are sent home when the run is over, they are
     * not registered, they were executed, or they are outside the subway before the final. The
     * executed tag is cleared on the way out. Otherwise representatives and holders get their flag
     * back, and everyone else loses flags and holding keys.
     */
    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag personal = playerData(player);
        if (!personal.getBoolean(ACTIVE)) {
            return;
        }
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        if ("idle".equals(data.phase()) || "complete".equals(data.phase())
                || !data.players().containsKey(player.getUUID())
                || player.getPersistentData().getBoolean("JeremisSubwayExecuted")
                || (!"final".equals(data.phase()) && !isInsideSubway(player))) {
            player.getPersistentData().remove("JeremisSubwayExecuted");
            returnToEntrance(player);
            return;
        }
        boolean authorized = data.stations().values().stream().anyMatch(station ->
                player.getUUID().equals(station.representative) || player.getUUID().equals(station.flagHolder));
        if (authorized) {
            giveFlagToPlayer(player);
        } else {
            removeScenarioFlags(player);
            personal.remove(HOLDING_STATION);
            personal.remove(HOLDING_SINCE);
            personal.remove(HOLDING_DAMAGE);
            savePlayerData(player, personal);
        }
    }

    /**
     * Missing dimension or coordinates fall back to the overworld and its world spawn. Scenario
     * keys are cleared, the return coordinates stay stored, and an 80-tick portal cooldown keeps
     * the arrival portal from sending the player straight back. Flags are stripped before the
     * teleport, and mayfly comes back only for non-creative players who had it on entry.
     */
    public static void returnToEntrance(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        CompoundTag personal = playerData(player);
        ResourceLocation id = ResourceLocation.tryParse(personal.getString(RETURN_DIMENSION));
        ServerLevel destination = id == null ? player.getServer().overworld()
                : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (destination == null) {
            destination = player.getServer().overworld();
        }
        double x = personal.contains("ReturnX", Tag.TAG_DOUBLE)
                ? personal.getDouble("ReturnX") : destination.getSharedSpawnPos().getX() + 0.5D;
        double y = personal.contains("ReturnY", Tag.TAG_DOUBLE)
                ? personal.getDouble("ReturnY") : destination.getSharedSpawnPos().getY();
        double z = personal.contains("ReturnZ", Tag.TAG_DOUBLE)
                ? personal.getDouble("ReturnZ") : destination.getSharedSpawnPos().getZ() + 0.5D;
        float yaw = personal.getFloat("ReturnYaw");
        float pitch = personal.getFloat("ReturnPitch");
        boolean restoreMayfly = personal.getBoolean(HAD_MAYFLY);
        personal.remove(ACTIVE);
        personal.remove("Finalist");
        personal.remove(HOLDING_STATION);
        personal.remove(HOLDING_SINCE);
        personal.remove(HOLDING_DAMAGE);
        personal.putLong(PORTAL_COOLDOWN, player.getServer().overworld().getGameTime() + 80L);
        savePlayerData(player, personal);
        player.getPersistentData().remove("JeremisSubwayFinalLow");
        removeScenarioFlags(player);
        player.teleportTo(destination, x, y, z, Set.of(), yaw, pitch);
        if (!player.isCreative() && restoreMayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
    }

    /**
     * Returns a copy of the nested compound, or a new empty one. Changes stay invisible until
     * passed to savePlayerData.
     */
    private static CompoundTag playerData(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        return persisted.contains(PLAYER_DATA, Tag.TAG_COMPOUND)
                ? persisted.getCompound(PLAYER_DATA).copy() : new CompoundTag();
    }

    /**
     * Replaces the whole JeremisSubway compound. Saving a copy taken before a later save therefore
     * discards that later save's changes.
     */
    private static void savePlayerData(ServerPlayer player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
        persisted.put(PLAYER_DATA, data);
        root.put(PLAYER_PERSISTED, persisted);
    }
}
