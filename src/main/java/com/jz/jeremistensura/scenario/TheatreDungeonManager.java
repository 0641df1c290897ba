/*
 * Runs a hidden scenario in a dedicated dimension that holds one shared copy of a structure
 * template. start records where the player came from in a per-player compound, flags them active,
 * places the template and a sealing barrier shell on first use, and teleports them to the
 * entrance. tick then keeps everyone in the dimension inside the structure, spawns the boss when a
 * participant nears its spawn point, and drives the action-bar counter, boss bar, targeting and
 * timed mind attacks. The boss's death pays every online participant and sends them back, and
 * turning scenarios off discards the boss and sends them back with nothing. Player state lives in
 * copies returned by data, so every change must be written back through save.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public final class TheatreDungeonManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "subtheatredungeon");
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, ID);
    public static final BlockPos PLAYER_SPAWN = new BlockPos(3, 3, 30);
    public static final BlockPos BOSS_SPAWN = new BlockPos(70, 25, 30);
    private static final ResourceLocation TEMPLATE_ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "theatre_dungeon_full");
    private static final BlockPos TEMPLATE_ORIGIN = BlockPos.ZERO;
    /**
     * Corner of the barrier shell, one block below and outside the template origin.
     * buildBarrierShell fills it as part of the floor layer, so generate treats a barrier here as
     * proof that placement already finished.
     */
    private static final BlockPos GENERATED_MARKER = new BlockPos(-1, -1, -1);
    /**
     * Template footprint in blocks. The shell is built just outside these sizes, and
     * INTERIOR_BOUNDS spans from 0 to each size.
     */
    private static final int STRUCTURE_SIZE_X = 110;
    private static final int STRUCTURE_SIZE_Y = 56;
    private static final int STRUCTURE_SIZE_Z = 61;
    private static final AABB INTERIOR_BOUNDS = new AABB(0, 0, 0, STRUCTURE_SIZE_X, STRUCTURE_SIZE_Y, STRUCTURE_SIZE_Z);
    /**
     * Tag in the boss's persistent data. handleDeath and the fallback search in findBoss rely on
     * it to recognise the boss.
     */
    public static final String BOSS_TAG = "JeremisTheatreDungeonBoss";
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA = "JeremisTheatreDungeon";
    private static final String ACTIVE = "Active";
    private static final String BOSS = "Boss";
    /**
     * One boss bar per server, created lazily in tick. The weak keys let an entry go once its
     * server object is no longer referenced, and the synchronized wrapper guards the map itself.
     */
    private static final Map<MinecraftServer, ServerBossEvent> BOSS_BARS = Collections.synchronizedMap(new WeakHashMap<>());

    private TheatreDungeonManager() {}

    /**
     * All three checks must pass: the feature flag, the scenario rules for this player, and the
     * Active flag in the player's saved compound.
     */
    public static boolean isActiveParticipant(ServerPlayer player) {
        return player != null && FeatureConfig.theatreDungeonEnabled() && ScenarioRules.enabled(player)
                && data(player).getBoolean(ACTIVE);
    }

    public static int start(ServerPlayer player) {
        if (player == null || player.getServer() == null) return 0;
        if (!ScenarioRules.requireEnabled(player)) return 0;
        if (!FeatureConfig.theatreDungeonEnabled()) {
            player.sendSystemMessage(Component.literal("The Theatre Dungeon is disabled in jeremistensura/features.toml.").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
        ServerLevel dimension = player.getServer().getLevel(DIMENSION);
        if (dimension == null) {
            player.sendSystemMessage(Component.literal("The subtheatredungeon dimension is unavailable. Restart after enabling the bundled datapack.").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
        // data returns a copy, so the writes below take effect only through the save calls.
        CompoundTag data = data(player);
        // The return point is captured only on first entry. Calling start again while already
        // active keeps the original point instead of overwriting it with dungeon coordinates.
        if (!data.getBoolean(ACTIVE)) {
            data.putString("ReturnDimension", player.level().dimension().location().toString());
            data.putDouble("ReturnX", player.getX()); data.putDouble("ReturnY", player.getY()); data.putDouble("ReturnZ", player.getZ());
            data.putFloat("ReturnYaw", player.getYRot()); data.putFloat("ReturnPitch", player.getXRot());
        }
        // Active is saved before generation. If the template fails, it is cleared and saved again
        // so the player is not left marked as a participant.
        data.putBoolean(ACTIVE, true); save(player, data);
        if (!generate(dimension)) {
            player.sendSystemMessage(Component.literal("The Theatre Dungeon template could not be loaded: " + TEMPLATE_ID).withStyle(net.minecraft.ChatFormatting.RED));
            data.putBoolean(ACTIVE, false); save(player, data); return 0;
        }
        player.teleportTo(dimension, PLAYER_SPAWN.getX() + 0.5, PLAYER_SPAWN.getY(), PLAYER_SPAWN.getZ() + 0.5, java.util.Set.of(), 90.0F, 0.0F);
        ScenarioTensuraMenus.queueOpen(player, TheatreDungeonManager::openCard);
        return 1;
    }

    /**
     * Every entry but the last uses the noop action, so only RETURN leads anywhere.
     */
    private static void openCard(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(info("CATEGORY", "HIDDEN"), info("DIFFICULTY", "A-"), info("CLEAR CONDITION", "DEFEAT THE MASTER"), info("TIME LIMIT", "NONE"), info("REWARD", "4,000 COINS"), info("PENALTY FOR FAILURE", "NONE"), new TensuraListMenu.Entry("RETURN", "Back to active scenarios.", "hub|scenario_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, "HIDDEN SCENARIO — THEATRE DUNGEON", "", "theatre", entries);
    }
    /**
     * Returns 0 without showing anything unless the player is an active participant.
     */
    public static int status(ServerPlayer player) {
        if (!isActiveParticipant(player)) return 0;
        openCard(player);
        return 1;
    }
    private static TensuraListMenu.Entry info(String title, String description) { return new TensuraListMenu.Entry(title, description, "noop", "minecraft:paper"); }

    /**
     * Returns true when the structure is already present or was just placed. A failed lookup or
     * placement leaves no barrier at the marker, so the next start or tick tries again.
     */
    private static boolean generate(ServerLevel level) {
        // The barrier at the shell corner shows the structure has already been placed.
        if (level.getBlockState(GENERATED_MARKER).is(Blocks.BARRIER)) return true;
        StructureTemplate template = level.getStructureManager().get(TEMPLATE_ID).orElse(null);
        if (template == null) {
            LOGGER.error("Missing Theatre Dungeon structure template {}", TEMPLATE_ID);
            return false;
        }
        StructurePlaceSettings settings = new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE).setIgnoreEntities(false);
        // Both the placement position and the pivot are the world origin, with no rotation or
        // mirror, so the template's own corner sits at the world origin.
        boolean placed = template.placeInWorld(level, TEMPLATE_ORIGIN, TEMPLATE_ORIGIN, settings, level.getRandom(), Block.UPDATE_CLIENTS);
        if (!placed) {
            LOGGER.error("Failed to place Theatre Dungeon structure template {}", TEMPLATE_ID);
            return false;
        }
        // The shell is built only after a successful placement, which is why a barrier at the
        // marker implies the template is there.
        buildBarrierShell(level);
        return true;
    }

    /**
     * Seals the structure in a one-block-thick box one block outside its footprint: x from -1 to
     * 110, y from -1 to 56, z from -1 to 61.
     */
    private static void buildBarrierShell(ServerLevel level) {
        int minX = -1;
        int minY = -1;
        int minZ = -1;
        int maxX = STRUCTURE_SIZE_X;
        int maxY = STRUCTURE_SIZE_Y;
        int maxZ = STRUCTURE_SIZE_Z;

        // Floor at y -1 and ceiling at y 56 cover the whole rectangle including its edges, so the
        // wall loops below only need y 0 to 55.
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) { setBarrier(level, x, minY, z); setBarrier(level, x, maxY, z); }
        for (int y = 0; y < maxY; y++) {
            for (int x = minX; x <= maxX; x++) { setBarrier(level, x, y, minZ); setBarrier(level, x, y, maxZ); }
            // These x walls skip z -1 and z 61 because the z walls above already set those corner
            // columns.
            for (int z = 0; z < maxZ; z++) { setBarrier(level, minX, y, z); setBarrier(level, maxX, y, z); }
        }
    }

    private static void setBarrier(ServerLevel level, int x, int y, int z) {
        level.setBlock(new BlockPos(x, y, z), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    public static boolean isTheatreDimension(Level level) { return level != null && level.dimension().equals(DIMENSION); }

    /**
     * Does nothing when the feature is off. When scenarios are turned off it cancels the run
     * instead, and with no participants online it only drops the boss bar.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || !FeatureConfig.theatreDungeonEnabled()) return;
        if (!ScenarioRules.enabled(server)) {
            cancelDisabled(server);
            return;
        }
        ServerLevel dimension = server.getLevel(DIMENSION);
        if (dimension == null) return;
        List<ServerPlayer> participants = participants(server);
        if (participants.isEmpty()) {
            removeBossBar(server);
            return;
        }
        // Placement is checked on every pass, so a missing structure is built before players are
        // held inside it.
        if (!generate(dimension)) return;
        // Applies to every player in the dimension, participant or not.
        for (ServerPlayer player : dimension.players()) if (!INTERIOR_BOUNDS.contains(player.position())) {
            player.teleportTo(dimension, PLAYER_SPAWN.getX() + 0.5, PLAYER_SPAWN.getY(), PLAYER_SPAWN.getZ() + 0.5, java.util.Set.of(), 90.0F, 0.0F);
            player.displayClientMessage(Component.literal("You can't leave the Theatre Dungeon.").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE), true);
        }
        NpcIncarnationEntity boss = findBoss(dimension, participants);
        if (boss == null) {
            // The boss appears only when a participant in this dimension is within 5 blocks of the
            // boss spawn, since 25 is the squared distance.
            boolean trigger = participants.stream().anyMatch(p -> p.level() == dimension && p.distanceToSqr(BOSS_SPAWN.getX() + 0.5, BOSS_SPAWN.getY(), BOSS_SPAWN.getZ() + 0.5) <= 25.0);
            if (trigger) boss = spawnBoss(dimension, participants);
        }
        // Runs once every 20 game ticks. For example, a boss with 500 max health at 320 health
        // shows 180/500, and the floor of 1 keeps the total from showing as 0.
        if (dimension.getGameTime() % 20L == 0) {
            Component line;
            if (boss != null && boss.isAlive()) {
                long max = Math.max(1L, Math.round(boss.getMaxHealth()));
                long dealt = Math.max(0L, max - Math.round(boss.getHealth()));
                line = Component.literal("Theatre Dungeon • No time limit • " + dealt + "/" + max).withStyle(net.minecraft.ChatFormatting.DARK_PURPLE);
            } else {
                line = Component.literal("Theatre Dungeon • No time limit • Reach the Master").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE);
            }
            for (ServerPlayer player : participants) if (player.level() == dimension) player.displayClientMessage(line, true);
        }
        // Without a living boss there is no bar update, targeting or attack on this pass.
        if (boss == null || !boss.isAlive()) return;
        ServerBossEvent bar = BOSS_BARS.computeIfAbsent(server, ignored -> new ServerBossEvent(Component.literal("Master of the Theatre"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10));
        // Participants are added to the bar on every pass, so anyone who arrives later is picked
        // up.
        for (ServerPlayer player : participants) if (player.level() == dimension) bar.addPlayer(player);
        bar.setProgress(Math.max(0.0F, boss.getHealth() / boss.getMaxHealth()));
        // Picks the nearest participant in the dimension who is alive and neither creative nor
        // spectator. If none qualify, the boss keeps its previous target and does not attack.
        ServerPlayer target = participants.stream().filter(p -> p.level() == dimension && p.isAlive() && !p.isCreative() && !p.isSpectator()).min(java.util.Comparator.comparingDouble(boss::distanceToSqr)).orElse(null);
        if (target == null) return;
        boss.setTarget(target);
        // A boss without the key reads 0, so it attacks on the first pass. After that, the next
        // attack is 45 to 80 game ticks away.
        long now = dimension.getGameTime(); long next = boss.getPersistentData().getLong("JeremisTheatreNextMindAttack");
        if (now >= next) { boss.getPersistentData().putLong("JeremisTheatreNextMindAttack", now + 45L + boss.getRandom().nextInt(36)); castMindAttack(dimension, boss, target); }
    }

    /**
     * Returns null when the entity cannot be created or added, so tick tries again on the next
     * pass while a participant is still near.
     */
    private static NpcIncarnationEntity spawnBoss(ServerLevel level, List<ServerPlayer> participants) {
        NpcIncarnationEntity boss = ModEntities.NPC_INCARNATION.get().create(level);
        if (boss == null) return null;
        UUID scenarioId = UUID.randomUUID();
        // Each spawn gets a new random scenario id.
        boss.applyPreset(NpcIncarnationData.CustomPreset.THEATRE_MASTER, WorldScenarioManager.Grade.A, NpcIncarnationData.ScenarioScope.PERSONAL, scenarioId);
        boss.getPersistentData().putBoolean(BOSS_TAG, true);
        boss.getPersistentData().putBoolean("JeremisScenarioBoss", true);
        boss.setPersistenceRequired();
        boss.moveTo(BOSS_SPAWN.getX() + 0.5, BOSS_SPAWN.getY(), BOSS_SPAWN.getZ() + 0.5, 180.0F, 0.0F);
        if (!level.addFreshEntity(boss)) return null;
        NpcIncarnationManager.track(boss);
        // The boss id is stored on every participant so findBoss can look it up directly instead
        // of scanning.
        for (ServerPlayer player : participants) { CompoundTag data = data(player); data.putUUID(BOSS, boss.getUUID()); save(player, data); }
        level.playSound(null, BOSS_SPAWN, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 1.5F, 0.8F);
        return boss;
    }

    /**
     * Chooses one of three attacks with equal odds. Each deals the larger of a flat amount and a
     * fraction of the target's max health, so a 20-health player takes 8 from the first attack
     * while a 100-health player takes 10.
     */
    private static void castMindAttack(ServerLevel level, NpcIncarnationEntity boss, ServerPlayer target) {
        switch (boss.getRandom().nextInt(3)) {
            case 0 -> { target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0)); target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1)); ConstellationDamageHelper.deal(boss, target, Math.max(8.0F, target.getMaxHealth() * 0.10F), true); }
            case 1 -> { target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 0)); target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2)); ConstellationDamageHelper.deal(boss, target, Math.max(6.0F, target.getMaxHealth() * 0.08F), true); }
            // Pushes the target 8 blocks toward negative x, clamped to 4.5 to 66.5. A target at x
            // 70 lands at 62, and one at x 10 lands at 4.5.
            default -> { target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0)); target.teleportTo(Math.max(4.5, Math.min(66.5, target.getX() - 8.0)), target.getY(), target.getZ()); ConstellationDamageHelper.deal(boss, target, Math.max(10.0F, target.getMaxHealth() * 0.12F), true); }
        }
        level.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + 1.0, target.getZ(), 55, 0.8, 1.0, 0.8, 0.04);
        level.sendParticles(ParticleTypes.ENCHANT, boss.getX(), boss.getY() + 1.4, boss.getZ(), 40, 0.6, 0.8, 0.6, 0.08);
        level.playSound(null, target.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 0.8F, 0.65F);
        target.displayClientMessage(Component.literal("The Master is in your head.").withStyle(net.minecraft.ChatFormatting.DARK_AQUA), true);
    }

    /**
     * Returns true only for a tagged NpcIncarnationEntity that has a server, after which the run
     * is completed. Any other entity returns false and is left untouched.
     */
    public static boolean handleDeath(Entity entity) {
        if (!(entity instanceof NpcIncarnationEntity boss) || !boss.getPersistentData().getBoolean(BOSS_TAG) || boss.getServer() == null) return false;
        complete(boss.getServer()); return true;
    }

    /**
     * Pays and returns every player who is online and flagged active, wherever they are at that
     * moment.
     */
    private static void complete(MinecraftServer server) {
        removeBossBar(server);
        for (ServerPlayer player : participants(server)) { CoinManager.add(player, 4_000L); returnPlayer(player); ScenarioTensuraMenus.queueResult(player, true, "Theatre Dungeon", "A-", "Defeat the Master", "Complete", "4,000 Coins", "None"); }
    }

    /**
     * Discards the boss if it can be found, then returns each participant with a cancelled result
     * and no reward.
     */
    private static void cancelDisabled(MinecraftServer server) {
        List<ServerPlayer> activePlayers = participants(server);
        ServerLevel theatre = server.getLevel(DIMENSION);
        if (theatre != null) {
            NpcIncarnationEntity boss = findBoss(theatre, activePlayers);
            if (boss != null) boss.discard();
        }
        removeBossBar(server);
        for (ServerPlayer player : activePlayers) {
            returnPlayer(player);
            ScenarioTensuraMenus.queueResult(player, false, "Theatre Dungeon", "A-", "Defeat the Master", "Cancelled", "None", "Scenarios disabled");
        }
    }

    /**
     * Falls back to the overworld when the stored dimension is missing, unparsable or not loaded,
     * and to its shared spawn for any missing coordinate. Yaw and pitch read as 0 when absent.
     */
    private static void returnPlayer(ServerPlayer player) {
        CompoundTag data = data(player);
        ResourceLocation id = ResourceLocation.tryParse(data.getString("ReturnDimension"));
        ServerLevel level = id == null ? null : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) level = player.getServer().overworld();
        // Tag type 6 is a double, so a coordinate stored under any other type also falls back to
        // spawn.
        double x = data.contains("ReturnX", 6) ? data.getDouble("ReturnX") : level.getSharedSpawnPos().getX() + 0.5;
        double y = data.contains("ReturnY", 6) ? data.getDouble("ReturnY") : level.getSharedSpawnPos().getY();
        double z = data.contains("ReturnZ", 6) ? data.getDouble("ReturnZ") : level.getSharedSpawnPos().getZ() + 0.5;
        float yaw = data.getFloat("ReturnYaw");
        float pitch = data.getFloat("ReturnPitch");
        // Active and Boss are cleared and saved before the teleport, so the player is no longer a
        // participant when they arrive.
        data.remove(ACTIVE); data.remove(BOSS); save(player, data);
        player.teleportTo(level, x, y, z, java.util.Set.of(), yaw, pitch);
    }

    /**
     * Tries each participant's stored boss id first and returns the first living match. Otherwise
     * it scans a box one block wider than the structure on every side for any living entity
     * carrying BOSS_TAG.
     */
    private static NpcIncarnationEntity findBoss(ServerLevel level, List<ServerPlayer> participants) {
        for (ServerPlayer player : participants) { CompoundTag data = data(player); if (!data.hasUUID(BOSS)) continue; Entity found = level.getEntity(data.getUUID(BOSS)); if (found instanceof NpcIncarnationEntity boss && boss.isAlive()) return boss; }
        return level.getEntitiesOfClass(NpcIncarnationEntity.class, new AABB(-1, -1, -1, STRUCTURE_SIZE_X + 1, STRUCTURE_SIZE_Y + 1, STRUCTURE_SIZE_Z + 1), entity -> entity.getPersistentData().getBoolean(BOSS_TAG) && entity.isAlive()).stream().findFirst().orElse(null);
    }
    /**
     * Only players online now are included, in player-list order.
     */
    private static List<ServerPlayer> participants(MinecraftServer server) { List<ServerPlayer> result = new ArrayList<>(); for (ServerPlayer player : server.getPlayerList().getPlayers()) if (data(player).getBoolean(ACTIVE)) result.add(player); return result; }
    private static void removeBossBar(MinecraftServer server) { ServerBossEvent bar = BOSS_BARS.remove(server); if (bar != null) bar.removeAllPlayers(); }
    /**
     * Tag type 10 is a compound. Returns a copy of the stored data, or an empty compound, so
     * callers must pass their changes to save.
     */
    private static CompoundTag data(ServerPlayer player) { CompoundTag root = player.getPersistentData(); CompoundTag persisted = root.contains(PLAYER_PERSISTED, 10) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag(); return persisted.contains(DATA, 10) ? persisted.getCompound(DATA).copy() : new CompoundTag(); }
    /**
     * Copies the outer compound, replaces only the dungeon entry, and puts it back, leaving the
     * other entries under it as they were.
     */
    private static void save(ServerPlayer player, CompoundTag data) { CompoundTag root = player.getPersistentData(); CompoundTag persisted = root.contains(PLAYER_PERSISTED, 10) ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag(); persisted.put(DATA, data); root.put(PLAYER_PERSISTED, persisted); }
}
