/*
 * Runs an operator-started "Green Zone" survival scenario in the overworld. Starting it walls off
 * a square arena with barrier blocks, paints capacity-limited 5x5 concrete pads as zones and
 * spawns scenario NPCs around the center. All state lives in static fields tied to one
 * MinecraftServer: every public entry point calls ensureServer first, which reloads the fields
 * from GreenZoneScenarioData when the server instance changes, and persist writes them back every
 * second and after zone changes. tick drives the phases: one zone is removed per new day, night
 * waves spawn and mobs are pushed away from safe pads, and after seven days participants are paid.
 * Losing every zone switches to an emergency horde phase, and end restores pad terrain, removes
 * the mobs, the NPCs and the barrier, and clears the saved data.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GreenZoneScenarioManager {
    /**
     * Ticks in seven Minecraft days (7 × 24000). It is both the survival-phase completion
     * threshold and the countdown base shown on the card and the actionbar outside emergency.
     */
    private static final long SEVEN_DAYS = 168000L;
    /**
     * Half-width of the square arena in blocks. Barrier walls sit exactly at ±72 on X and Z from
     * arenaCenter, and zone, spawn and teleport limits are all derived from this value.
     */
    private static final int ARENA_RADIUS = 72;
    /**
     * Barrier rows run from 4 below to 18 above arenaCenter's Y, inclusive, which is 23 rows.
     * insideBarrierFootprint uses the same range to decide who is enrolled.
     */
    private static final int BARRIER_MIN_OFFSET = -4;
    private static final int BARRIER_MAX_OFFSET = 18;
    /**
     * HUMAN_LIKE marks NPC types that defend pads and walk toward zones. HOSTILE_MONSTER is one of
     * the tests in isHostile.
     */
    private static final TagKey<EntityType<?>> HUMAN_LIKE = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "human_like"));
    private static final TagKey<EntityType<?>> HOSTILE_MONSTER = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "hostile_monster"));
    /**
     * Spawn pool for night waves and emergency hordes. Order matters because rollScenarioMob
     * weights by index: 35, 25, 18, 15 and 7 percent.
     */
    private static final List<ResourceLocation> SCENARIO_MOBS = List.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "phantaspore"),
            ResourceLocation.fromNamespaceAndPath("tensura", "beast_gnome"),
            ResourceLocation.fromNamespaceAndPath("tensura", "evil_centipede"),
            ResourceLocation.fromNamespaceAndPath("tensura", "tempest_serpent"),
            ResourceLocation.fromNamespaceAndPath("tensura", "war_gnome")
    );
    /**
     * Live zones. A zone stops counting only when it is removed from this list, and an empty list
     * switches the scenario to the emergency phase.
     */
    private static final List<Zone> ZONES = new ArrayList<>();
    /**
     * UUIDs of emergency mobs. Entries whose entity is missing from the level or dead are pruned
     * every 10 ticks, and emergency success needs this set to be empty.
     */
    private static final Set<UUID> WAVE = new HashSet<>();
    /**
     * Night-wave mob UUIDs. They are all discarded at daybreak, and new waves spawn only while
     * fewer than 96 are tracked.
     */
    private static final Set<UUID> NIGHT_MONSTERS = new HashSet<>();
    /**
     * Players the scenario applies to, fixed at start. They get the actionbar, arena enforcement,
     * rewards and mob targeting.
     */
    private static final Set<UUID> PARTICIPANTS = new HashSet<>();
    /**
     * Barrier positions this class placed or found standing. end clears them, and onExplosion
     * strips them from blast lists.
     */
    private static final Set<BlockPos> BARRIER_BLOCKS = new HashSet<>();
    /**
     * Tags the NPCs and mobs of this run so enforceArena and cleanupScenario can tell them apart
     * from others.
     */
    private static UUID scenarioId;
    private static BlockPos arenaCenter;
    /**
     * Game time at which the current phase's countdown began. beginEmergency resets it, so the
     * emergency day limit counts from the switch.
     */
    private static long started;
    /**
     * Last day index (dayTime / 24000) that has been handled. A larger index causes one zone
     * removal.
     */
    private static long lastDay;
    private static boolean active;
    private static boolean emergency;
    /**
     * Emergency mobs still to spawn. tickEmergency spends up to 8 per tick.
     */
    private static int emergencySpawnRemaining;
    /**
     * Server whose saved data the static fields currently mirror. ensureServer compares it by
     * identity.
     */
    private static MinecraftServer activeServer;

    private GreenZoneScenarioManager() {
    }

    /**
     * Needs a permission-level-2 player in the overworld with scenarios enabled. ensureServer runs
     * before the active check, so a scenario restored from saved data blocks a second start, and
     * the method returns false without changes.
     */
    public static boolean start(ServerPlayer source) {
        if (source == null || !source.hasPermissions(2) || !source.level().dimension().equals(Level.OVERWORLD) || source.getServer() == null) return false;
        if (!ScenarioRules.requireEnabled(source)) return false;
        ensureServer(source.getServer());
        if (active) return false;
        ServerLevel level = source.serverLevel();
        // The active flag and fields are set before the barrier and zones are built. If no zone
        // can be placed, end tears everything down and resets them.
        active = true;
        emergency = false;
        scenarioId = UUID.randomUUID();
        // The center is the surface above the top motion-blocking, non-leaf block at the
        // operator's X/Z, so the arena height follows the terrain rather than the operator.
        arenaCenter = highestSurface(level, source.blockPosition());
        started = level.getGameTime();
        lastDay = level.getDayTime() / 24000L;
        ZONES.clear();
        WAVE.clear();
        NIGHT_MONSTERS.clear();
        PARTICIPANTS.clear();
        BARRIER_BLOCKS.clear();
        // Enrolls overworld players inside the walls, from 4 below to 19 above the center's Y. If
        // nobody qualifies, for example because the operator is flying higher than that, the
        // operator alone is enrolled.
        for (ServerPlayer player : level.players()) {
            if (insideBarrierFootprint(player.position())) PARTICIPANTS.add(player.getUUID());
        }
        if (PARTICIPANTS.isEmpty()) PARTICIPANTS.add(source.getUUID());
        // The barrier goes up before zones are searched. Zone centers must stay within 66 blocks
        // of the center, so pads never reach the wall.
        buildArenaBarrier(level);

        // Place zones on rings around the center, then fill up with random spots inside the arena.
        int requested = Math.max(8, Math.min(24, PARTICIPANTS.size() * 4 + 8));
        for (int i = 0; i < requested; i++) {
            // Angles are evenly spaced and the radius cycles 22, 31, 40, 49 by i mod 4, so
            // neighbouring slots sit on different rings. With 12 slots, i=5 lands at 150° on
            // radius 31.
            double angle = Math.PI * 2.0D * i / requested;
            int radius = 22 + (i % 4) * 9;
            BlockPos desired = arenaCenter.offset((int) Math.round(Math.cos(angle) * radius), 0, (int) Math.round(Math.sin(angle) * radius));
            // Capacity is a random 1–4. A null result means no valid pad was found near that slot,
            // and the slot is simply skipped.
            Zone zone = findSafeZone(level, desired, 1 + level.getRandom().nextInt(4));
            if (zone != null) {
                ZONES.add(zone);
                paint(level, zone, true);
            }
        }

        int fillAttempts = 0;
        // Up to 120 random points within -64..63 of the center. findSafeZone can shift a point by
        // up to 12 blocks, and evaluateZoneCandidate rejects anything beyond ±66 or closer than 8
        // blocks to an existing zone.
        while (ZONES.size() < requested && fillAttempts++ < 120) {
            int x = arenaCenter.getX() + level.getRandom().nextInt(128) - 64;
            int z = arenaCenter.getZ() + level.getRandom().nextInt(128) - 64;
            Zone zone = findSafeZone(level, new BlockPos(x, arenaCenter.getY(), z), 1 + level.getRandom().nextInt(4));
            if (zone == null) continue;
            ZONES.add(zone);
            paint(level, zone, true);
        }
        // end also removes the barrier that was just built and clears the saved data.
        if (ZONES.isEmpty()) {
            end(level);
            source.sendSystemMessage(Component.literal("Green Zone could not find any safe surface locations in this arena.").withStyle(ChatFormatting.RED));
            return false;
        }

        // Spawn eight scenario citizens near the arena center.
        for (int i = 0; i < 8; i++) {
            // nextInt(41) - 20 gives offsets from -20 to 20 inclusive on each axis.
            int x = arenaCenter.getX() + level.getRandom().nextInt(41) - 20;
            int z = arenaCenter.getZ() + level.getRandom().nextInt(41) - 20;
            BlockPos spawn = highestSurface(level, new BlockPos(x, arenaCenter.getY(), z));
            // Each NPC is tagged with scenarioId, which lets enforceArena keep it inside the walls
            // and end clean it up.
            NpcIncarnationManager.spawn(level, spawn, WorldScenarioManager.Grade.B, NpcIncarnationData.ScenarioScope.REGIONAL, scenarioId);
        }
        // Saved right away, so a restart after setup restores the zones and rebuilds barrier
        // tracking.
        persist(source.getServer());
        // The status card opens through a queue for every online participant, not only the
        // operator.
        openCardsForParticipants(source.getServer());
        return true;
    }

    /**
     * Returns 1 after opening the card for the viewer and 0 when no scenario is active. The viewer
     * does not need to be a participant.
     */
    public static int status(ServerPlayer viewer) {
        if (viewer == null || viewer.getServer() == null) return 0;
        ensureServer(viewer.getServer());
        if (!active || arenaCenter == null) return 0;
        openCard(viewer);
        return 1;
    }

    public static boolean isActive(MinecraftServer server) {
        if (server == null) return false;
        ensureServer(server);
        return active;
    }

    /**
     * A player counts only while scenario rules are enabled for them and their UUID was enrolled
     * at start.
     */
    public static boolean isActiveParticipant(ServerPlayer player) {
        if (player == null || player.getServer() == null || !ScenarioRules.enabled(player)) return false;
        ensureServer(player.getServer());
        return active && PARTICIPANTS.contains(player.getUUID());
    }

    private static void openCardsForParticipants(MinecraftServer server) {
        for (UUID id : PARTICIPANTS) {
            // Participants who are not online are skipped.
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // The card is not opened directly: openCard is handed to
            // ScenarioTensuraMenus.queueOpen as the callback.
            if (player != null) ScenarioTensuraMenus.queueOpen(player, GreenZoneScenarioManager::openCard);
        }
    }

    /**
     * Shows time left against the current phase limit: one day (24000 ticks) in emergency, seven
     * days otherwise. Both elapsed and remaining are clamped at zero.
     */
    private static void openCard(ServerPlayer viewer) {
        ServerLevel level = viewer.getServer().overworld();
        long elapsed = Math.max(0L, level.getGameTime() - started);
        long limit = emergency ? 24000L : SEVEN_DAYS;
        long remaining = Math.max(0L, limit - elapsed);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(scenarioInfo("Category", emergency ? "Hidden" : "Main"));
        entries.add(scenarioInfo("Grade", emergency ? "B-" : "Main Scenario #3"));
        entries.add(scenarioInfo("Requirement", emergency ? "Defeat the monster horde" : "Occupy a Green Zone and survive seven days"));
        entries.add(scenarioInfo("Time", formatCardTime(remaining)));
        entries.add(scenarioInfo("Reward", emergency ? "2,000 Coins" : "1,000 Coins"));
        entries.add(scenarioInfo("Failure", emergency ? "Death" : "Fail the survival condition"));
        entries.add(scenarioInfo("Green Zones", Integer.toString(ZONES.size())));
        // The RETURN entry carries the action string "hub|scenario_menu". The info rows use
        // "noop".
        entries.add(new TensuraListMenu.Entry("RETURN", "", "hub|scenario_menu", "minecraft:arrow"));
        TensuraListMenu.open(viewer, TensuraListMenu.Kind.SCENARIO_POPUP, emergency ? "HIDDEN SCENARIO — EMERGENCY DEFENSE" : "MAIN SCENARIO #3 — GREEN ZONE", "", "green_zone", entries);
    }

    private static TensuraListMenu.Entry scenarioInfo(String label, String value) {
        return new TensuraListMenu.Entry(label, value, "noop", "minecraft:paper");
    }

    /**
     * Rounds up to whole seconds with (ticks + 19) / 20, so 1 tick shows "0m 1s". Minutes do not
     * wrap into hours: seven days is 8400 s, shown as "140m 0s".
     */
    private static String formatCardTime(long ticks) {
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        return (seconds / 60L) + "m " + (seconds % 60L) + "s";
    }


    /**
     * Announces to every player on the server, not just participants, then ends the scenario.
     * Returns 1 if a scenario was active and 0 otherwise.
     */
    public static int cancel(MinecraftServer server) {
        if (server == null) return 0;
        ensureServer(server);
        if (!active) return 0;
        announce(server, "MAIN SCENARIO #3 — GREEN ZONE", "The scenario was cancelled by an administrator.");
        end(server.overworld());
        return 1;
    }

    /**
     * Per-tick driver keyed on overworld game time. The arena is enforced every 5 ticks, state is
     * saved and the actionbar refreshed every 20, zone occupancy runs every 10, NPC guidance every
     * 20 and night waves every 100.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ensureServer(server);
        if (!active) return;
        // If scenarios are disabled while one is running, it is torn down just like a cancel.
        if (!ScenarioRules.enabled(server)) {
            announce(server, "MAIN SCENARIO #3 — GREEN ZONE", "The scenario ended because scenarios were disabled.");
            end(server.overworld());
            return;
        }
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        if (now % 5L == 0L) enforceArena(level);
        if (now % 20L == 0L) {
            persist(server);
        }
        if (now % 20L == 0L) {
            long limit = emergency ? 24000L : SEVEN_DAYS;
            // Remaining time is the phase limit minus the time since started. A fresh survival
            // phase shows 168000 ticks = 8400 s as "0d 2h 20m".
            String time = formatActionbarTime(Math.max(0L, limit - (now - started)));
            for (UUID id : PARTICIPANTS) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player == null) continue;
                // "Inside a Green Zone" means inside any zone's box, whether that zone is
                // currently safe or not.
                String progress = emergency ? "Emergency" : zoneAt(player.position()) != null ? "Inside a Green Zone" : "Find a Green Zone";
                player.displayClientMessage(Component.literal("Green Zone Scenario • " + time + " • " + progress).withStyle(emergency ? ChatFormatting.RED : ChatFormatting.GREEN), true);
            }
        }
        // In emergency, only the common work above and tickEmergency run. Day removal, zone upkeep
        // and night waves stop.
        if (emergency) {
            tickEmergency(server, level);
            return;
        }
        // Covers the case where there are no zones at all, for example after restore, by starting
        // the horde phase.
        if (ZONES.isEmpty()) {
            beginEmergency(server, level);
            return;
        }
        // If several days pass at once, only one zone is removed, because lastDay jumps straight
        // to the new index.
        long day = level.getDayTime() / 24000L;
        if (day > lastDay) {
            lastDay = day;
            // The day rule never removes the last zone. Only breaking a pad block or an explosion
            // can empty the list.
            if (ZONES.size() > 1) destroy(level, ZONES.remove(level.getRandom().nextInt(ZONES.size())));
        }
        // Night is day time mod 24000 from 13000 to 23000 inclusive.
        boolean night = level.getDayTime() % 24000L >= 13000L && level.getDayTime() % 24000L <= 23000L;
        if (now % 10L == 0L) updateZones(level, now);
        if (now % 20L == 0L) guideHumanoidsToZones(level);
        // The 96 cap is checked before a wave, and each wave adds up to 3 mobs per participant in
        // the overworld, so the total can pass 96 by one wave.
        if (night && now % 100L == 0L && NIGHT_MONSTERS.size() < 96) spawnNightWave(level);
        // At day, every tracked night mob still loaded is discarded. UUIDs whose entity is not
        // found are dropped from tracking too.
        if (!night && !NIGHT_MONSTERS.isEmpty()) {
            for (UUID id : NIGHT_MONSTERS) {
                Entity entity = level.getEntity(id);
                if (entity != null) entity.discard();
            }
            NIGHT_MONSTERS.clear();
        }
        // Completion uses game time since started, not the day count, and pays 1000 coins.
        if (now - started >= SEVEN_DAYS) complete(server, 1000L);
    }

    /**
     * Same rounding up to whole seconds as the card, then split into days, hours and minutes.
     * 90061 s gives "1d 1h 1m".
     */
    private static String formatActionbarTime(long ticks) {
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        long days = seconds / 86400L;
        long hours = (seconds % 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        return days + "d " + hours + "h " + minutes + "m";
    }


    /**
     * Returns true when the damage should be cancelled. Only applies in the survival phase in the
     * overworld, and an attacker that is null or not a LivingEntity is never blocked.
     */
    public static boolean blockIncomingDamage(LivingEntity target, Entity attacker) {
        if (target == null || target.level().getServer() == null) return false;
        ensureServer(target.level().getServer());
        if (!active || emergency || !target.level().dimension().equals(Level.OVERWORLD)) return false;
        // Damage from a hostile attacker is cancelled while the target stands in a safe zone.
        if (!(attacker instanceof LivingEntity livingAttacker) || !isHostile(livingAttacker)) return false;
        Zone zone = zoneAt(target.position());
        // The safe flag comes from the last updateZones pass, so a pad that is over capacity gives
        // no protection until the count drops.
        return zone != null && zone.safe;
    }

    /**
     * Breaking any pad block removes that whole zone and restores its recorded terrain. Only the
     * first matching zone is handled.
     */
    public static void onBlockBroken(ServerPlayer player, BlockPos pos) {
        if (player == null || player.getServer() == null) return;
        ensureServer(player.getServer());
        if (!active || emergency || !player.level().dimension().equals(Level.OVERWORLD)) return;
        Iterator<Zone> iterator = ZONES.iterator();
        while (iterator.hasNext()) {
            Zone zone = iterator.next();
            if (zone.blocks.contains(pos)) {
                iterator.remove();
                destroy(player.serverLevel(), zone);
                break;
            }
        }
        // Runs whether or not a zone matched, so every block break during the survival phase also
        // saves state.
        if (ZONES.isEmpty()) beginEmergency(player.getServer(), player.serverLevel()); else persist(player.getServer());
    }

    // Zones hit by an explosion are removed; their restored terrain and the barrier are kept out of the blast.
    public static void onExplosion(ServerLevel level, List<BlockPos> affected) {
        if (level == null || level.getServer() == null || affected == null) return;
        ensureServer(level.getServer());
        if (!active || emergency || !level.dimension().equals(Level.OVERWORLD)) return;
        Set<BlockPos> restoredZoneTerrain = new HashSet<>();
        ZONES.removeIf(zone -> {
            boolean hit = affected.stream().anyMatch(zone.blocks::contains);
            if (hit) {
                restoredZoneTerrain.addAll(zone.blocks);
                destroy(level, zone);
            }
            return hit;
        });
        // The caller's affected list is edited in place. The explosion therefore skips barrier
        // blocks and the terrain just restored under destroyed pads.
        affected.removeIf(pos -> BARRIER_BLOCKS.contains(pos) || restoredZoneTerrain.contains(pos));
        if (ZONES.isEmpty()) beginEmergency(level.getServer(), level); else persist(level.getServer());
    }

    /**
     * Iterates over a copy of ZONES. Occupants are every living, non-hostile entity in the zone
     * box, which includes players, NPCs and passive animals.
     */
    private static void updateZones(ServerLevel level, long now) {
        for (Zone zone : List.copyOf(ZONES)) {
            AABB area = zoneArea(zone);
            List<LivingEntity> occupants = level.getEntitiesOfClass(LivingEntity.class, area, living -> living.isAlive() && !isHostile(living));
            Set<UUID> current = new HashSet<>();
            for (LivingEntity occupant : occupants) {
                current.add(occupant.getUUID());
                // Each occupant's first-seen tick is kept. Removing those who left means someone
                // who walks out and back in is treated as a new arrival.
                zone.enteredAt.putIfAbsent(occupant.getUUID(), now);
            }
            zone.enteredAt.keySet().removeIf(id -> !current.contains(id));
            // A zone is safe while occupants ≤ capacity. Capacity 2 with 3 occupants turns the pad
            // red, and the occupant who arrived most recently becomes overflowTarget.
            zone.safe = occupants.size() <= zone.capacity;
            if (zone.safe) {
                zone.overflowTarget = null;
                protectSafeZone(level, zone, occupants);
            } else if (occupants.size() > zone.capacity) {
                LivingEntity newcomer = occupants.stream()
                        .max(Comparator.comparingLong(entity -> zone.enteredAt.getOrDefault(entity.getUUID(), now)))
                        .orElse(null);
                if (newcomer != null) {
                    boolean changedTarget = !newcomer.getUUID().equals(zone.overflowTarget);
                    zone.overflowTarget = newcomer.getUUID();
                    orderZoneDefenders(occupants, newcomer);
                    // Only a player newcomer is warned, either when the target changes or at most
                    // every 40 ticks, which is every fourth pass of this method.
                    if (newcomer instanceof ServerPlayer player && (changedTarget || now - zone.lastOverflowWarning >= 40L)) {
                        zone.lastOverflowWarning = now;
                        player.displayClientMessage(Component.literal("This Green Zone is over capacity. Its occupants are forcing out the newest arrival.").withStyle(ChatFormatting.RED), true);
                    }
                }
            }
            // Repaints lime or red every pass. paint skips blocks that already match.
            paint(level, zone, zone.safe);
        }
    }

    /**
     * Resistance with amplifier 4 (level V) for 25 ticks is renewed every 10-tick pass, so it does
     * not lapse while the entity stays inside.
     */
    private static void protectSafeZone(ServerLevel level, Zone zone, List<LivingEntity> occupants) {
        Vec3 center = Vec3.atCenterOf(zone.center);
        for (LivingEntity occupant : occupants) {
            occupant.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 25, 4, false, false));
            if (!(occupant instanceof Mob mob)) continue;
            // A mob on the pad drops a non-hostile target. Humanoid NPCs drop any target and walk
            // to within 1.5 blocks (2.25 squared) of the center, otherwise they stop.
            if (mob.getTarget() != null && !isHostile(mob.getTarget())) mob.setTarget(null);
            if (isHumanoidNpc(mob)) {
                mob.setTarget(null);
                if (mob.position().subtract(center).horizontalDistanceSqr() > 2.25D) {
                    mob.getNavigation().moveTo(center.x, zone.center.getY(), center.z, 1.35D);
                } else {
                    mob.getNavigation().stop();
                }
            }
        }
        // Scans hostiles within 8 blocks of the zone box. Any whose target stands in this zone
        // loses that target, and those within 7 blocks horizontally (49 squared) of the center are
        // sent 9 blocks out.
        AABB area = zoneArea(zone).inflate(8.0D);
        for (Mob hostile : level.getEntitiesOfClass(Mob.class, area, GreenZoneScenarioManager::isHostile)) {
            if (hostile.getTarget() != null && zoneAt(hostile.getTarget().position()) == zone) hostile.setTarget(null);
            Vec3 away = hostile.position().subtract(center);
            if (away.horizontalDistanceSqr() > 49.0D) continue;
            hostile.setTarget(null);
            // Avoids normalizing a near-zero vector when the mob stands on the center, and pushes
            // it toward +X instead.
            if (away.horizontalDistanceSqr() < 0.01D) away = new Vec3(1.0D, 0.0D, 0.0D);
            Vec3 destination = center.add(away.normalize().scale(9.0D));
            hostile.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.7D);
            // Adds an immediate outward velocity of 0.55 plus 0.15 upward on top of the navigation
            // order, so the push works even if pathing fails.
            hostile.setDeltaMovement(away.normalize().scale(0.55D).add(0.0D, 0.15D, 0.0D));
        }
    }

    /**
     * Every humanoid NPC mob sharing an overfull zone targets and chases the newcomer at speed
     * 1.45. The newcomer itself is excluded.
     */
    private static void orderZoneDefenders(List<LivingEntity> occupants, LivingEntity newcomer) {
        for (LivingEntity occupant : occupants) {
            if (occupant == newcomer || !(occupant instanceof Mob mob) || !isHumanoidNpc(occupant)) continue;
            mob.setTarget(newcomer);
            mob.getNavigation().moveTo(newcomer, 1.45D);
        }
    }

    /**
     * Humanoid NPCs in the arena box (±72 horizontally, ±32 vertically) that are not inside a zone
     * head for a zone. They are given fresh orders every 20 ticks.
     */
    private static void guideHumanoidsToZones(ServerLevel level) {
        if (ZONES.isEmpty() || arenaCenter == null) return;
        AABB arena = new AABB(arenaCenter).inflate(ARENA_RADIUS, 32.0D, ARENA_RADIUS);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, arena, living -> living.isAlive() && !isHostile(living) && isHumanoidNpc(living))) {
            if (zoneAt(mob.position()) != null) continue;
            // Prefers the nearest zone that is safe or has fewer tracked entrants than capacity.
            // If none qualifies, it falls back to the nearest zone of all, with distance measured
            // to the middle of the center block.
            Zone target = ZONES.stream()
                    .filter(zone -> zone.safe || zone.enteredAt.size() < zone.capacity)
                    .min(Comparator.comparingDouble(zone -> mob.distanceToSqr(zone.center.getX() + 0.5D, zone.center.getY(), zone.center.getZ() + 0.5D)))
                    .orElseGet(() -> ZONES.stream().min(Comparator.comparingDouble(zone -> mob.distanceToSqr(zone.center.getX() + 0.5D, zone.center.getY(), zone.center.getZ() + 0.5D))).orElse(null));
            if (target == null) continue;
            mob.setTarget(null);
            mob.getNavigation().moveTo(target.center.getX() + 0.5D, target.center.getY(), target.center.getZ() + 0.5D, 1.5D);
        }
    }

    private static boolean isHumanoidNpc(LivingEntity entity) {
        return entity instanceof NpcIncarnationEntity || entity.getType().is(HUMAN_LIKE);
    }

    /**
     * Besides the Enemy interface and the tag, the two persistent flags set by spawnScenarioMob
     * make this scenario's spawned mobs count as hostile whatever their type.
     */
    private static boolean isHostile(LivingEntity entity) {
        if (entity == null) return false;
        return entity instanceof Enemy
                || entity.getType().is(HOSTILE_MONSTER)
                || entity.getPersistentData().getBoolean("JeremisGreenZoneMonster")
                || entity.getPersistentData().getBoolean("JeremisEmergencyDefense");
    }

    /**
     * Returns the first zone in list order whose box contains the position, or null.
     */
    private static Zone zoneAt(Vec3 position) {
        if (position == null) return null;
        for (Zone zone : ZONES) if (zoneArea(zone).contains(position)) return zone;
        return null;
    }

    // Occupancy covers the 5x5 floor plus a few blocks of headroom above it.
    private static AABB zoneArea(Zone zone) {
        int minY = zone.center.getY() - 1;
        int maxY = zone.center.getY() - 1;
        for (BlockPos pos : zone.blocks) {
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
        }
        return new AABB(
                zone.center.getX() - 2.75D,
                minY + 0.75D,
                zone.center.getZ() - 2.75D,
                zone.center.getX() + 3.75D,
                maxY + 4.0D,
                zone.center.getZ() + 3.75D);
    }

    /**
     * Participants in this level are pulled back and told so. All scenario NPCs within 168 blocks
     * horizontally and 64 vertically are pulled back silently.
     */
    private static void enforceArena(ServerLevel level) {
        if (arenaCenter == null) return;
        for (UUID id : List.copyOf(PARTICIPANTS)) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null && player.level() == level && moveInsideArena(level, player)) {
                player.displayClientMessage(Component.literal("The scenario barrier returned you to the arena.").withStyle(ChatFormatting.RED), true);
            }
        }
        if (scenarioId == null) return;
        AABB search = new AABB(arenaCenter).inflate(168.0D, 64.0D, 168.0D);
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class, search,
                candidate -> candidate.scenarioId().map(scenarioId::equals).orElse(false))) {
            moveInsideArena(level, npc);
        }
    }

    /**
     * Acts once an entity is beyond 72.55 blocks of the center on X or Z, just past the wall face.
     * Each axis is clamped to 69.5 and the entity drops to the surface; at dx=+80 it lands at
     * center+69.5 with Z unchanged if Z was inside.
     */
    private static boolean moveInsideArena(ServerLevel level, LivingEntity entity) {
        double centerX = arenaCenter.getX() + 0.5D;
        double centerZ = arenaCenter.getZ() + 0.5D;
        double dx = entity.getX() - centerX;
        double dz = entity.getZ() - centerZ;
        double outsideFace = ARENA_RADIUS + 0.55D;
        if (Math.abs(dx) <= outsideFace && Math.abs(dz) <= outsideFace) return false;
        double inner = ARENA_RADIUS - 2.5D;
        double x = Math.max(centerX - inner, Math.min(centerX + inner, entity.getX()));
        double z = Math.max(centerZ - inner, Math.min(centerZ + inner, entity.getZ()));
        BlockPos floor = highestSurface(level, BlockPos.containing(x, arenaCenter.getY(), z));
        if (entity instanceof ServerPlayer player) {
            // Players use the level-aware teleport with no relative flags and keep their rotation.
            player.teleportTo(level, floor.getX() + 0.5D, floor.getY(), floor.getZ() + 0.5D, Set.of(), player.getYRot(), player.getXRot());
        } else {
            entity.teleportTo(floor.getX() + 0.5D, floor.getY(), floor.getZ() + 0.5D);
        }
        // Clearing navigation and target stops a moved mob from walking straight back out after
        // its old goal.
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        return true;
    }

    /**
     * Horizontally this is strictly inside the walls. Vertically it runs from 4 below to 19 above
     * the center's Y, one block of headroom above the top barrier row.
     */
    private static boolean insideBarrierFootprint(Vec3 position) {
        if (arenaCenter == null || position == null) return false;
        double dx = position.x - (arenaCenter.getX() + 0.5D);
        double dz = position.z - (arenaCenter.getZ() + 0.5D);
        double dy = position.y - arenaCenter.getY();
        return Math.abs(dx) < ARENA_RADIUS && Math.abs(dz) < ARENA_RADIUS
                && dy >= BARRIER_MIN_OFFSET && dy <= BARRIER_MAX_OFFSET + 1.0D;
    }

    /**
     * Returns the first free position above the top motion-blocking, non-leaf block. Callers use
     * .below() when they need the ground block itself.
     */
    private static BlockPos highestSurface(ServerLevel level, BlockPos coordinate) {
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, coordinate);
    }

    /**
     * Builds a 13×13 grid of candidates at 2-block steps within ±12 and sorts it nearest-first.
     * The first valid one wins, and null comes back only after all 169 fail.
     */
    private static Zone findSafeZone(ServerLevel level, BlockPos desired, int capacity) {
        List<BlockPos> candidates = new ArrayList<>();
        for (int dx = -12; dx <= 12; dx += 2) {
            for (int dz = -12; dz <= 12; dz += 2) candidates.add(desired.offset(dx, 0, dz));
        }
        candidates.sort(Comparator.comparingInt(pos -> {
            int dx = pos.getX() - desired.getX();
            int dz = pos.getZ() - desired.getZ();
            return dx * dx + dz * dz;
        }));
        for (BlockPos candidate : candidates) {
            Zone zone = evaluateZoneCandidate(level, candidate, capacity);
            if (zone != null) return zone;
        }
        return null;
    }

    /**
     * A valid pad has its center within ±66 of the arena center, a good solid surface with two air
     * blocks above in all 25 columns, at most 2 blocks of height spread, no structure at the
     * corners or the middle, and at least 8 blocks to every existing zone center.
     */
    private static Zone evaluateZoneCandidate(ServerLevel level, BlockPos candidate, int capacity) {
        if (arenaCenter == null) return null;
        double cx = candidate.getX() + 0.5D - (arenaCenter.getX() + 0.5D);
        double cz = candidate.getZ() + 0.5D - (arenaCenter.getZ() + 0.5D);
        if (Math.abs(cx) > ARENA_RADIUS - 6 || Math.abs(cz) > ARENA_RADIUS - 6) return null;
        List<BlockPos> blocks = new ArrayList<>(25);
        Map<BlockPos, ResourceLocation> originals = new LinkedHashMap<>();
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        BlockPos centerStanding = null;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos top = highestSurface(level, new BlockPos(candidate.getX() + dx, candidate.getY(), candidate.getZ() + dz));
                BlockPos ground = top.below();
                BlockState state = level.getBlockState(ground);
                if (!isGoodZoneSurface(level, ground, state)) return null;
                // Short plants or leaves above the surface are not motion-blocking in this
                // heightmap, so they sit right above the ground and reject the candidate.
                if (!level.getBlockState(ground.above()).isAir() || !level.getBlockState(ground.above(2)).isAir()) return null;
                minY = Math.min(minY, ground.getY());
                maxY = Math.max(maxY, ground.getY());
                BlockPos immutable = ground.immutable();
                blocks.add(immutable);
                // Only the block type is recorded for restoration, not its state properties.
                originals.put(immutable, BuiltInRegistries.BLOCK.getKey(state.getBlock()));
                if (dx == 0 && dz == 0) centerStanding = ground.above();
            }
        }
        // A spread of more than 2 is rejected: ground between Y 64 and 66 passes, but 64 to 67
        // fails.
        if (centerStanding == null || maxY - minY > 2) return null;
        // Loop order puts index 0 at (-2,-2), 4 at (-2,+2), 12 at the center, 20 at (+2,-2) and 24
        // at (+2,+2).
        for (BlockPos check : List.of(blocks.get(0), blocks.get(4), blocks.get(12), blocks.get(20), blocks.get(24))) {
            if (!level.structureManager().getAllStructuresAt(check).isEmpty()) return null;
        }
        for (Zone existing : ZONES) {
            double dx = existing.center.getX() - centerStanding.getX();
            double dz = existing.center.getZ() - centerStanding.getZ();
            // The spacing is measured between standing centers: dx² + dz² must be at least 64.
            if (dx * dx + dz * dz < 64.0D) return null;
        }
        return new Zone(centerStanding, Math.max(1, capacity), blocks, originals);
    }

    /**
     * Rejects air, any block holding a fluid (including waterlogged ones), blocks resting on
     * fluid, tree parts, mushroom blocks, cactus, lily pads and bamboo.
     */
    private static boolean isGoodZoneSurface(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || !state.getFluidState().isEmpty() || !level.getFluidState(pos.below()).isEmpty()) return false;
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.PLANKS)) return false;
        return !state.is(Blocks.MUSHROOM_STEM) && !state.is(Blocks.RED_MUSHROOM_BLOCK)
                && !state.is(Blocks.BROWN_MUSHROOM_BLOCK) && !state.is(Blocks.CACTUS)
                && !state.is(Blocks.LILY_PAD) && !state.is(Blocks.BAMBOO) && !state.is(Blocks.BAMBOO_SAPLING);
    }

    /**
     * Four wall lines at ±72 across 23 rows. Corner columns are visited twice, and the second
     * visit is skipped because the block is no longer air.
     */
    private static void buildArenaBarrier(ServerLevel level) {
        if (arenaCenter == null) return;
        for (int y = BARRIER_MIN_OFFSET; y <= BARRIER_MAX_OFFSET; y++) {
            for (int offset = -ARENA_RADIUS; offset <= ARENA_RADIUS; offset++) {
                placeBarrier(level, arenaCenter.offset(offset, y, -ARENA_RADIUS));
                placeBarrier(level, arenaCenter.offset(offset, y, ARENA_RADIUS));
                placeBarrier(level, arenaCenter.offset(-ARENA_RADIUS, y, offset));
                placeBarrier(level, arenaCenter.offset(ARENA_RADIUS, y, offset));
            }
        }
    }

    /**
     * Loads the chunk if needed and replaces only air, so existing terrain stays in the wall line.
     * Only positions that were actually set are tracked, and flag 2 updates clients without
     * neighbour updates.
     */
    private static void placeBarrier(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (!level.getBlockState(pos).isAir()) return;
        if (level.setBlock(pos, ModBlocks.DOKKAEBI_BARRIER.get().defaultBlockState(), 2)) BARRIER_BLOCKS.add(pos.immutable());
    }

    /**
     * Runs at the top of every public entry point. When the server instance changes, memory is
     * wiped and reloaded from that server's saved data; if nothing active is saved, the fields
     * stay reset.
     */
    private static void ensureServer(MinecraftServer server) {
        if (activeServer == server) return;
        resetRuntime();
        activeServer = server;
        restore(server, GreenZoneScenarioData.get(server).state());
    }

    private static void resetRuntime() {
        ZONES.clear();
        WAVE.clear();
        NIGHT_MONSTERS.clear();
        PARTICIPANTS.clear();
        BARRIER_BLOCKS.clear();
        scenarioId = null;
        arenaCenter = null;
        started = 0L;
        lastDay = 0L;
        active = false;
        emergency = false;
        emergencySpawnRemaining = 0;
    }

    /**
     * Does nothing if already in emergency. Horde size is 60 per participant clamped to 60..180,
     * so 1 player gives 60 and 4 give 180, and started resets to begin the one-day emergency
     * timer.
     */
    private static void beginEmergency(MinecraftServer server, ServerLevel level) {
        if (emergency) return;
        emergency = true;
        WAVE.clear();
        emergencySpawnRemaining = Math.min(180, Math.max(60, PARTICIPANTS.size() * 60));
        started = level.getGameTime();
        persist(server);
        openCardsForParticipants(server);
    }

    private static void tickEmergency(MinecraftServer server, ServerLevel level) {
        // Spawns up to 8 per tick, so 60 mobs take 8 ticks. remaining drops even when a spawn
        // fails, so failed spawns shrink the horde.
        int batch = Math.min(8, emergencySpawnRemaining);
        for (int i = 0; i < batch; i++) {
            ServerPlayer target = randomOnlineParticipant(level);
            // Spawns around a random participant in this level, or around the arena center when
            // none is present.
            BlockPos origin = target == null ? arenaCenter : target.blockPosition();
            Mob mob = spawnScenarioMob(level, origin, true);
            if (mob != null) WAVE.add(mob.getUUID());
            emergencySpawnRemaining--;
        }
        // The win and loss checks run only every 10 ticks.
        if (level.getGameTime() % 10L != 0L) return;
        WAVE.removeIf(id -> {
            Entity entity = level.getEntity(id);
            return entity == null || !entity.isAlive();
        });
        // Success needs every mob spawned and none of them still alive and loaded. complete pays
        // 2000 coins.
        if (emergencySpawnRemaining <= 0 && WAVE.isEmpty()) {
            complete(server, 2000L);
            return;
        }
        // After one Minecraft day, participants still in this level are killed and the scenario ends.
        if (level.getGameTime() - started >= 24000L) {
            for (UUID id : PARTICIPANTS) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null && player.level() == level) player.kill();
            }
            end(level);
        }
    }

    /**
     * Each participant in this level gets 3 spawn attempts per wave. Participants in other
     * dimensions or offline are skipped.
     */
    private static void spawnNightWave(ServerLevel level) {
        for (UUID id : PARTICIPANTS) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player == null || player.level() != level) continue;
            for (int i = 0; i < 3; i++) {
                Mob mob = spawnScenarioMob(level, player.blockPosition(), false);
                if (mob != null) NIGHT_MONSTERS.add(mob.getUUID());
            }
        }
    }

    /**
     * Mobs are placed on a ring 18–46 blocks out in emergency and 18–30 at night, clamped to 4
     * blocks inside the walls. With the origin at center+60 on X, radius 20 and angle 0, X becomes
     * center+80 and is clamped to center+68.
     */
    private static Mob spawnScenarioMob(ServerLevel level, BlockPos around, boolean emergencyMob) {
        ResourceLocation id = rollScenarioMob(level);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        Entity created = type == null ? null : type.create(level);
        // Returns null when the id is not registered or the created entity is not a Mob.
        if (!(created instanceof Mob mob)) return null;
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
        double radius = emergencyMob ? 18.0D + level.getRandom().nextDouble() * 28.0D : 18.0D + level.getRandom().nextDouble() * 12.0D;
        int x = around.getX() + (int) Math.round(Math.cos(angle) * radius);
        int z = around.getZ() + (int) Math.round(Math.sin(angle) * radius);
        if (arenaCenter != null) {
            x = Math.max(arenaCenter.getX() - ARENA_RADIUS + 4, Math.min(arenaCenter.getX() + ARENA_RADIUS - 4, x));
            z = Math.max(arenaCenter.getZ() - ARENA_RADIUS + 4, Math.min(arenaCenter.getZ() + ARENA_RADIUS - 4, z));
        }
        BlockPos spawn = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, around.getY(), z));
        mob.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        ServerPlayer target = randomOnlineParticipant(level);
        // The target is a fresh random participant, not necessarily the player the mob was spawned
        // around.
        if (target != null) mob.setTarget(target);
        // This flag is what isHostile reads, which makes safe zones repel these mobs.
        mob.getPersistentData().putBoolean(emergencyMob ? "JeremisEmergencyDefense" : "JeremisGreenZoneMonster", true);
        mob.getPersistentData().putUUID("JeremisGreenZoneScenario", scenarioId == null ? UUID.randomUUID() : scenarioId);
        // Returns null if the level refuses the entity, so callers do not track it.
        return level.addFreshEntity(mob) ? mob : null;
    }

    /**
     * One roll from 0 to 99. Rolls 0–34 pick index 0, 35–59 index 1, 60–77 index 2, 78–92 index 3
     * and 93–99 index 4.
     */
    private static ResourceLocation rollScenarioMob(ServerLevel level) {
        int roll = level.getRandom().nextInt(100);
        if (roll < 35) return SCENARIO_MOBS.get(0);
        if (roll < 60) return SCENARIO_MOBS.get(1);
        if (roll < 78) return SCENARIO_MOBS.get(2);
        if (roll < 93) return SCENARIO_MOBS.get(3);
        return SCENARIO_MOBS.get(4);
    }

    /**
     * Collects participants online in this level and picks one uniformly, or returns null when
     * there are none.
     */
    private static ServerPlayer randomOnlineParticipant(ServerLevel level) {
        List<ServerPlayer> online = new ArrayList<>();
        for (UUID id : PARTICIPANTS) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null && player.level() == level) online.add(player);
        }
        return online.isEmpty() ? null : online.get(level.getRandom().nextInt(online.size()));
    }

    private static void paint(ServerLevel level, Zone zone, boolean safe) {
        BlockState block = safe ? Blocks.LIME_CONCRETE.defaultBlockState() : Blocks.RED_CONCRETE.defaultBlockState();
        for (BlockPos pos : zone.blocks) {
            // Unloaded chunks are skipped rather than loaded, so those pad blocks keep their old
            // colour until a later pass.
            if (level.hasChunkAt(pos) && !level.getBlockState(pos).equals(block)) level.setBlock(pos, block, 2);
        }
    }

    /**
     * Loads each chunk as needed. A position is restored only while it still holds lime or red
     * concrete or air; anything placed there since is left alone.
     */
    private static void destroy(ServerLevel level, Zone zone) {
        for (BlockPos pos : zone.blocks) {
            if (!level.hasChunkAt(pos)) level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
            BlockState current = level.getBlockState(pos);
            if (!current.is(Blocks.LIME_CONCRETE) && !current.is(Blocks.RED_CONCRETE) && !current.isAir()) continue;
            ResourceLocation originalId = zone.originalBlocks.get(pos);
            if (originalId != null) {
                // If the recorded id no longer names a registered block, the position is set to
                // air.
                BuiltInRegistries.BLOCK.getOptional(originalId)
                        .ifPresentOrElse(block -> level.setBlock(pos, block.defaultBlockState(), 2),
                                () -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2));
            } else if (current.is(Blocks.LIME_CONCRETE) || current.is(Blocks.RED_CONCRETE)) {
                // No original block recorded: just remove the concrete.
                level.destroyBlock(pos, false);
            }
        }
        // Clearing the arrival times means the zone object holds no occupants after it is removed.
        zone.enteredAt.clear();
    }

    /**
     * Only participants online at that moment are paid, flagged and shown the result. The story
     * event grade is "b" for emergency and "c" otherwise, and end runs afterwards.
     */
    private static void complete(MinecraftServer server, long coins) {
        for (UUID id : PARTICIPANTS) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) continue;
            CoinManager.add(player, coins);
            player.getPersistentData().putBoolean("JeremisMainScenario3Complete", true);
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, player)
                    .grade(emergency ? "b" : "c")
                    .text("scenario", "main_3_green_zone")
                    .unique("main_3_green_zone")
                    .flag("main_scenario", true)
                    .build());
            ScenarioTensuraMenus.queueResult(player, true,
                    emergency ? "Hidden Scenario — Emergency Defense" : "Main Scenario #3 — Green Zone",
                    emergency ? "B-" : "Main Scenario #3",
                    emergency ? "Defeat the monster horde" : "Occupy a Green Zone and survive seven days",
                    "Complete", coins + " Coins",
                    emergency ? "Death" : "Fail the survival condition");
        }
        end(server.overworld());
    }

    private static void end(ServerLevel level) {
        // Iterates a copy because end is also reached while ZONES may still be used by callers,
        // and destroy itself does not remove zones.
        for (Zone zone : List.copyOf(ZONES)) destroy(level, zone);
        for (UUID id : WAVE) {
            Entity entity = level.getEntity(id);
            if (entity != null) entity.discard();
        }
        for (UUID id : NIGHT_MONSTERS) {
            Entity entity = level.getEntity(id);
            if (entity != null) entity.discard();
        }
        // First clears tracked barrier blocks, then removeArenaBarrier scans the full wall,
        // loading chunks, to catch barriers that were not tracked because their chunk was unloaded
        // at restore.
        for (BlockPos pos : BARRIER_BLOCKS) if (level.getBlockState(pos).is(ModBlocks.DOKKAEBI_BARRIER.get())) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        removeArenaBarrier(level);
        // Must run before resetRuntime, which nulls scenarioId.
        NpcIncarnationManager.cleanupScenario(level.getServer(), scenarioId, false);
        resetRuntime();
        if (level.getServer() != null) GreenZoneScenarioData.get(level.getServer()).clear();
    }

    /**
     * When inactive, the saved data is cleared instead of written.
     */
    private static void persist(MinecraftServer server) {
        if (server == null) return;
        if (!active) {
            GreenZoneScenarioData.get(server).clear();
            return;
        }
        CompoundTag root = new CompoundTag();
        root.putBoolean("Active", true);
        root.putBoolean("Emergency", emergency);
        // scenarioId is optional when writing, but restore ignores data without it.
        if (scenarioId != null) root.putUUID("ScenarioId", scenarioId);
        if (arenaCenter != null) {
            root.putInt("CenterX", arenaCenter.getX());
            root.putInt("CenterY", arenaCenter.getY());
            root.putInt("CenterZ", arenaCenter.getZ());
        }
        root.putLong("Started", started);
        root.putLong("LastDay", lastDay);
        root.putInt("EmergencySpawnRemaining", emergencySpawnRemaining);
        root.put("Participants", uuidList(PARTICIPANTS));
        root.put("Wave", uuidList(WAVE));
        root.put("NightMonsters", uuidList(NIGHT_MONSTERS));
        ListTag zones = new ListTag();
        for (Zone zone : ZONES) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("X", zone.center.getX());
            entry.putInt("Y", zone.center.getY());
            entry.putInt("Z", zone.center.getZ());
            entry.putInt("Capacity", zone.capacity);
            entry.putBoolean("Safe", zone.safe);
            ListTag blockList = new ListTag();
            for (BlockPos pos : zone.blocks) {
                CompoundTag block = new CompoundTag();
                block.putInt("X", pos.getX());
                block.putInt("Y", pos.getY());
                block.putInt("Z", pos.getZ());
                ResourceLocation original = zone.originalBlocks.get(pos);
                // An original id is written only where one was recorded; positions without one
                // restore by plain concrete removal.
                if (original != null) block.putString("Original", original.toString());
                blockList.add(block);
            }
            entry.put("Blocks", blockList);
            zones.add(entry);
        }
        root.put("Zones", zones);
        GreenZoneScenarioData.get(server).store(root);
    }

    private static ListTag uuidList(Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            list.add(entry);
        }
        return list;
    }

    /**
     * Entries without an Id are skipped silently.
     */
    private static void readUuidList(CompoundTag root, String key, Set<UUID> output) {
        ListTag list = root.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("Id")) output.add(entry.getUUID("Id"));
        }
    }

    /**
     * Requires Active and ScenarioId, otherwise the fields stay reset. Missing center or timing
     * keys read as 0.
     */
    private static void restore(MinecraftServer server, CompoundTag root) {
        if (root == null || !root.getBoolean("Active") || !root.hasUUID("ScenarioId")) return;
        active = true;
        emergency = root.getBoolean("Emergency");
        scenarioId = root.getUUID("ScenarioId");
        arenaCenter = new BlockPos(root.getInt("CenterX"), root.getInt("CenterY"), root.getInt("CenterZ"));
        started = root.getLong("Started");
        lastDay = root.getLong("LastDay");
        emergencySpawnRemaining = root.getInt("EmergencySpawnRemaining");
        readUuidList(root, "Participants", PARTICIPANTS);
        readUuidList(root, "Wave", WAVE);
        readUuidList(root, "NightMonsters", NIGHT_MONSTERS);
        ListTag zones = root.getList("Zones", Tag.TAG_COMPOUND);
        for (int i = 0; i < zones.size(); i++) {
            CompoundTag entry = zones.getCompound(i);
            BlockPos center = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
            List<BlockPos> blockPositions = new ArrayList<>();
            Map<BlockPos, ResourceLocation> originals = new LinkedHashMap<>();
            ListTag blockList = entry.getList("Blocks", Tag.TAG_COMPOUND);
            for (int j = 0; j < blockList.size(); j++) {
                CompoundTag block = blockList.getCompound(j);
                BlockPos pos = new BlockPos(block.getInt("X"), block.getInt("Y"), block.getInt("Z")).immutable();
                blockPositions.add(pos);
                // An Original value that does not parse is dropped, so destroy later just removes
                // the concrete at that spot.
                if (block.contains("Original", Tag.TAG_STRING)) {
                    ResourceLocation original = ResourceLocation.tryParse(block.getString("Original"));
                    if (original != null) originals.put(pos, original);
                }
            }
            if (blockPositions.isEmpty()) {
                // Zones saved without block positions fall back to a 5x5 floor under the center.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) blockPositions.add(center.offset(dx, -1, dz).immutable());
                }
            }
            // Capacity is floored at 1, and the saved safe flag applies until the next updateZones
            // pass.
            Zone zone = new Zone(center, Math.max(1, entry.getInt("Capacity")), blockPositions, originals);
            zone.safe = entry.getBoolean("Safe");
            ZONES.add(zone);
        }
        // Only barrier blocks in loaded chunks are tracked here.
        rebuildBarrierTracking(server.overworld());
    }

    /**
     * Unlike removeArenaBarrier, this does not load chunks; positions in unloaded chunks are
     * skipped.
     */
    private static void rebuildBarrierTracking(ServerLevel level) {
        if (arenaCenter == null) return;
        forEachBarrierPosition(pos -> {
            if (level.hasChunkAt(pos) && level.getBlockState(pos).is(ModBlocks.DOKKAEBI_BARRIER.get())) {
                BARRIER_BLOCKS.add(pos.immutable());
            }
        });
    }

    /**
     * Each chunk along the wall is loaded once, using a set of chunk keys, and only barrier-type
     * blocks are cleared to air.
     */
    private static void removeArenaBarrier(ServerLevel level) {
        if (arenaCenter == null) return;
        Set<Long> loadedChunks = new HashSet<>();
        forEachBarrierPosition(pos -> {
            long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            if (loadedChunks.add(chunkKey)) level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
            if (level.getBlockState(pos).is(ModBlocks.DOKKAEBI_BARRIER.get())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
        });
    }

    /**
     * Visits the same wall layout as buildArenaBarrier. The seen set drops the duplicate corner
     * positions, so each position is visited once.
     */
    private static void forEachBarrierPosition(Consumer<BlockPos> consumer) {
        if (arenaCenter == null || consumer == null) return;
        Set<BlockPos> seen = new HashSet<>();
        for (int y = BARRIER_MIN_OFFSET; y <= BARRIER_MAX_OFFSET; y++) {
            for (int offset = -ARENA_RADIUS; offset <= ARENA_RADIUS; offset++) {
                BlockPos[] positions = {
                        arenaCenter.offset(offset, y, -ARENA_RADIUS), arenaCenter.offset(offset, y, ARENA_RADIUS),
                        arenaCenter.offset(-ARENA_RADIUS, y, offset), arenaCenter.offset(ARENA_RADIUS, y, offset) };
                for (BlockPos pos : positions) {
                    if (seen.add(pos)) consumer.accept(pos);
                }
            }
        }
    }

    /**
     * Broadcasts to all players on the server, not only participants.
     */
    private static void announce(MinecraftServer server, String title, String body) {
        server.getPlayerList().broadcastSystemMessage(Component.literal("[" + title + "] ")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
                .append(Component.literal(body).withStyle(ChatFormatting.WHITE)), false);
    }

    /**
     * One pad: center is the standing block above the pad middle, blocks are the 25 ground
     * positions, and originalBlocks maps each one to its recorded block id.
     */
    private static final class Zone {
        private final BlockPos center;
        private final int capacity;
        private final List<BlockPos> blocks;
        private final Map<BlockPos, ResourceLocation> originalBlocks;
        /**
         * Insertion-ordered map of occupant UUID to first-seen game time. updateZones prunes it
         * each pass.
         */
        private final Map<UUID, Long> enteredAt = new LinkedHashMap<>();
        /**
         * Starts true and is recomputed on every updateZones pass.
         */
        private boolean safe;
        /**
         * UUID of the newest occupant being forced out. It is cleared once the zone is back within
         * capacity.
         */
        private UUID overflowTarget;
        private long lastOverflowWarning;
        private Zone(BlockPos center, int capacity, List<BlockPos> blocks, Map<BlockPos, ResourceLocation> originalBlocks) {
            this.center = center;
            this.capacity = capacity;
            // Copies are taken so later changes to the caller's list or map do not alter the zone.
            this.blocks = List.copyOf(blocks);
            this.originalBlocks = Map.copyOf(originalBlocks);
            this.safe = true;
        }
    }
}
