/*
 * Spawns, steers and manages server-side NPC Dokkaebi that fly to eligible players, offer them
 * channel contracts, and retaliate against qualified attackers. A per-server tick schedules random
 * spawns near eligible players, capped by a pruned set of tracked Dokkaebi UUIDs. Each Dokkaebi's
 * own tick either fights its retaliation target or hovers toward an invitation target and opens an
 * offer when close. Offer terms and the scenario-request cooldown live in a copied sub-compound of
 * the player's persistent data, which is written by showOffer and read by accept and decline.
 * Names are reserved through StarStreamWorldData and released on destruction or on a failed spawn,
 * and an altar ritual can summon a Dokkaebi on demand behind a world-wide cooldown.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.gui.StarStreamMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.race.TranscendentRace;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.ShrineOfTheFallenSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.unique.MercilessSkill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Has no instances. All mutable state is static and keyed by server, so the same class serves
 * every server object in the JVM.
 */
public final class NpcDokkaebiManager {
    /**
     * Pool of 18 names. reserveName draws from a shuffled copy, so a spawn fails once the world
     * data refuses every name in this list.
     */
    public static final List<String> NAMES = List.of(
            "Bihyung", "Youngki", "Dokgak", "Biyoo", "Baram", "Paul", "Biryu", "Ganul", "Gildal",
            "Garang", "Noksu", "Horong", "Heoju", "Heoche", "Haesol", "Haram", "Halong", "Onsae");
    /**
     * Key of the sub-compound under the player's persistent data that holds the offer keys and the
     * request cooldown below.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String PENDING = "JeremisNpcDokkaebiPending";
    private static final String PENDING_SHARE = "JeremisNpcDokkaebiPlayerShare";
    private static final String PENDING_BAG = "JeremisNpcDokkaebiBag";
    private static final String REQUEST_COOLDOWN = "JeremisChannelScenarioRequestCooldown";
    /**
     * Cap checked only by the scheduled spawn in tick. The ritual and the public spawnNear do not
     * consult it.
     */
    private static final int MAX_LOADED = 4;
    /**
     * 20 * 60 * 4 = 4800 ticks. tick adds nextInt(4801) on top, so consecutive scheduled spawns
     * are 4800 to 9600 ticks (4 to 8 minutes) apart.
     */
    private static final long MIN_SPAWN_INTERVAL = 20L * 60L * 4L; // 4min
    /**
     * 18000 ticks. Stored in world data and also used to push back NEXT_SPAWN.
     */
    private static final long RITUAL_COOLDOWN = 20L * 60L * 15L; // 15min
    private static final ResourceLocation HIGH_MAGISTEEL_BLOCK =
            ResourceLocation.fromNamespaceAndPath("tensura", "high_magisteel_block");
    /**
     * In-memory only. A fresh server object gets no entry, so its first scheduled spawn waits 1200
     * ticks from the first tick that reaches the check.
     */
    private static final Map<MinecraftServer, Long> NEXT_SPAWN =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * UUIDs of live Dokkaebi per server. The inner LinkedHashSet is not itself synchronized; only
     * the outer map is.
     */
    private static final Map<MinecraftServer, Set<UUID>> TRACKED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private NpcDokkaebiManager() {
    }

    /**
     * Runs every server tick. Pruning happens every tick, but spawn scheduling only happens on
     * ticks divisible by 20. For example, at now=1000 the first call stores next=2200; at 2200 it
     * reschedules to somewhere in 7000..11800 before trying to spawn.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || !ScenarioRules.enabled(server) || !PaidServiceManager.isActive(server))
            return;
        long now = server.overworld().getGameTime();
        // Drops UUIDs whose entity can no longer be found alive in any level, keeping the cap
        // count current.
        tracked(server);
        if (now % 20L != 0L)
            return;
        long next = NEXT_SPAWN.computeIfAbsent(server, ignored -> now + 60L * 20L);
        if (now < next)
            return;
        // Rescheduled before the cap and candidate checks, so a full cap or an empty candidate
        // list still waits a whole interval.
        NEXT_SPAWN.put(server,
                now + MIN_SPAWN_INTERVAL + server.overworld().getRandom().nextInt(4801));
        if (tracked(server).size() >= MAX_LOADED)
            return;
        List<ServerPlayer> candidates = server.getPlayerList().getPlayers().stream()
                .filter(NpcDokkaebiManager::eligibleTarget).toList();
        if (candidates.isEmpty())
            return;
        // Picks one eligible player uniformly at random from the online list.
        spawnNear(candidates.get(server.overworld().getRandom().nextInt(candidates.size())));
    }

    /**
     * Per-entity tick. Retaliation takes priority; otherwise the Dokkaebi pursues an invitation
     * target and offers a contract when close.
     */
    public static void tickEntity(NpcDokkaebiEntity dokkaebi) {
        if (!(dokkaebi.level() instanceof ServerLevel level))
            return;
        track(dokkaebi);
        MinecraftServer server = level.getServer();
        // A retaliation target that is offline or dead falls through to the else branch, which
        // clears it and the mob target.
        ServerPlayer retaliation = dokkaebi.retaliationTargetId() == null ? null
                : server.getPlayerList().getPlayer(dokkaebi.retaliationTargetId());
        if (retaliation != null && retaliation.isAlive()) {
            tickRetaliation(dokkaebi, retaliation);
            return;
        } else if (dokkaebi.retaliationTargetId() != null) {
            dokkaebi.clearRetaliationTarget();
            dokkaebi.setTarget(null);
        }
        ServerPlayer target = dokkaebi.targetPlayerId() == null ? null
                : server.getPlayerList().getPlayer(dokkaebi.targetPlayerId());
        // A stored target is also dropped for this tick when it is no longer eligible or is in
        // another dimension.
        if (target == null || !eligibleTarget(target) || target.level() != level) {
            // Resolve the nearest invitation target once every five seconds and keep hovering meanwhile.
            if (dokkaebi.tickCount % 100 == 0) {
                // Only players in the Dokkaebi's own level are considered, nearest by squared
                // distance.
                target = level.players().stream().filter(NpcDokkaebiManager::eligibleTarget)
                        .min(Comparator.comparingDouble(dokkaebi::distanceToSqr))
                        .orElse(null);
                if (target != null)
                    dokkaebi.setTargetPlayer(target.getUUID());
                else
                    dokkaebi.clearTargetPlayer();
            }
            // Idle hover damps velocity by 0.75 each tick and adds a tiny sine bob. Adding the
            // entity id shifts the phase so several Dokkaebi don't bob in sync.
            if (target == null) {
                dokkaebi.setDeltaMovement(dokkaebi.getDeltaMovement().scale(0.75).add(0,
                        Math.sin((dokkaebi.tickCount + dokkaebi.getId()) * 0.08) * 0.004, 0));
                return;
            }
        }
        // Safety recovery: rejoin the invited player when too far away.
        if (dokkaebi.distanceToSqr(target) > 128.0 * 128.0)
            dokkaebi.teleportTo(target.getX() + 8.0, target.getY() + 4.0, target.getZ() + 8.0);
        // Squared distance 128 * 128 is compared so no square root is needed.
        dokkaebi.flyToward(target);
        long now = level.getGameTime();
        // Distance is measured to a point 2.7 blocks above the player's feet, within 5 blocks.
        // hasPendingOffer blocks a new offer while the player holds any pending offer, including
        // one from another Dokkaebi.
        if (dokkaebi.distanceToSqr(target.getX(), target.getY() + 2.7, target.getZ()) <= 5.0 * 5.0 && now >= dokkaebi.nextOfferTick() &&
                !hasPendingOffer(target))
            showOffer(target, dokkaebi, false);
    }

    /**
     * Right-click handler. A channel member, or a player whose channel owner is this Dokkaebi,
     * only gets an info message. Otherwise an eligible player gets a forced offer that opens even
     * with another menu open.
     */
    public static void interact(ServerPlayer player, NpcDokkaebiEntity dokkaebi) {
        if (player == null || dokkaebi == null)
            return;
        if (dokkaebi.members().contains(player.getUUID()) ||
                dokkaebi.getUUID().equals(StarStreamManager.channelOwner(player))) {
            player.sendSystemMessage(Component.literal(
                    dokkaebi.dokkaebiName() + " is your channel's Dokkaebi.")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        if (!eligibleTarget(player)) {
            player.sendSystemMessage(Component.literal(
                    "This Dokkaebi cannot offer you a channel contract right now.")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        dokkaebi.setTargetPlayer(player.getUUID());
        showOffer(player, dokkaebi, true);
    }

    public static NpcDokkaebiEntity spawnNear(ServerPlayer player) {
        return spawnNear(player, true);
    }

    /**
     * Reserves a name before the entity is added and releases it if adding fails, so a failed
     * spawn does not keep a name locked. Returns null on any failure.
     */
    private static NpcDokkaebiEntity spawnNear(ServerPlayer player, boolean announceArrival) {
        if (player == null || !ScenarioRules.enabled(player) ||
                !(player.level() instanceof ServerLevel level))
            return null;
        NpcDokkaebiEntity entity = ModEntities.NPC_DOKKAEBI.get().create(level);
        if (entity == null) return null;
        String name = reserveName(level.getServer(), entity.getUUID());
        if (name == null) return null;
        entity.initializeName(name);
        // Places the Dokkaebi on a ring 14 to 24 blocks from the player at a random angle, 5
        // blocks above the player's feet.
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        double radius = 14.0 + level.getRandom().nextDouble() * 10.0;
        entity.moveTo(player.getX() + Math.cos(angle) * radius, player.getY() + 5.0,
                player.getZ() + Math.sin(angle) * radius,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        entity.setTargetPlayer(player.getUUID());
        if (!level.addFreshEntity(entity)) {
            StarStreamWorldData.get(level.getServer()).releaseDokkaebiName(name, entity.getUUID());
            return null;
        }
        // Combat stats are initialized only after the entity is in the level.
        entity.initializeCombatStats(true);
        track(entity);
        // Escorts are persistent NPC Incarnations tagged with and linked to this Dokkaebi.
        int escorts = 3 + level.getRandom().nextInt(3);
        for (int i = 0; i < escorts; i++) {
            BlockPos pos = groundNear(level, player.blockPosition(), 4 + i * 2);
            NpcIncarnationEntity npc = NpcIncarnationManager.spawn(level, pos,
                    WorldScenarioManager.Grade.C, NpcIncarnationData.ScenarioScope.PERSONAL, null);
            if (npc != null) {
                npc.setPersistenceRequired();
                // Tags the escort with its Dokkaebi's UUID in persistent data, in addition to the
                // link stored on the Dokkaebi.
                npc.getPersistentData().putUUID("JeremisNpcDokkaebiEscort", entity.getUUID());
                entity.addEscort(npc.getUUID());
            }
        }
        if (announceArrival) {
            // The count is the size of escorts() after the loop, so it reports only escorts that
            // actually spawned.
            player.sendSystemMessage(Component.literal(name + " and " + entity.escorts().size() +
                    " NPC Incarnations appeared nearby.").withStyle(ChatFormatting.AQUA));
        }
        return entity;
    }

    /**
     * The altar is fire on a high magisteel block, with a 3x3 gold block layer below and a torch
     * or wall torch on each horizontal side of the magisteel block. Returns false only when the
     * structure does not match; once it matches, the result is true whether or not a Dokkaebi
     * appears.
     */
    public static boolean trySummoningRitual(ServerPlayer player, BlockPos firePos, BlockState placed) {
        if (player == null || firePos == null || placed == null || !placed.is(Blocks.FIRE)
                || !(player.level() instanceof ServerLevel level))
            return false;
        BlockPos center = firePos.below();
        if (!HIGH_MAGISTEEL_BLOCK.equals(
                BuiltInRegistries.BLOCK.getKey(
                        level.getBlockState(center).getBlock())))
            return false;
        BlockPos base = center.below();
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                if (!level.getBlockState(base.offset(x, 0, z)).is(Blocks.GOLD_BLOCK))
                    return false;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState torch = level.getBlockState(center.relative(direction));
            if (!torch.is(Blocks.TORCH) && !torch.is(Blocks.WALL_TORCH))
                return false;
        }
        // With scenarios disabled, the matched altar still reports true after the requirement
        // message.
        if (!ScenarioRules.enabled(player)) {
            ScenarioRules.requireEnabled(player);
            return true;
        }
        MinecraftServer server = level.getServer();
        long now = server.overworld().getGameTime();
        StarStreamWorldData data = StarStreamWorldData.get(server);
        long cooldown = data.dokkaebiRitualCooldownUntil();
        if (cooldown > now) {
            player.displayClientMessage(Component.literal(
                            "The Dokkaebi altar is dormant for another " + formatDuration(cooldown - now) + '.')
                    .withStyle(ChatFormatting.YELLOW), true);
            return true;
        }
        // The cooldown is claimed before spawning. NEXT_SPAWN is pushed to at least the same time
        // so a scheduled spawn does not follow right after a summon.
        long claimedUntil = now + RITUAL_COOLDOWN;
        data.setDokkaebiRitualCooldownUntil(claimedUntil);
        NEXT_SPAWN.put(server, Math.max(NEXT_SPAWN.getOrDefault(server, 0L), claimedUntil));
        NpcDokkaebiEntity summoned = spawnNear(player, false);
        // On failure the altar cooldown is reset to now so it can be used again at once. The
        // pushed NEXT_SPAWN is left in place.
        if (summoned == null) {
            data.setDokkaebiRitualCooldownUntil(now);
            player.displayClientMessage(Component.literal("No unclaimed Dokkaebi name answered the altar.")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        // The altar is consumed only after a successful summon.
        transformAltar(level, firePos, center, base);
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("The dokkaebi " + summoned.dokkaebiName() + " has answered your call")
                        .withStyle(ChatFormatting.AQUA), false);
        return true;
    }

    public static boolean hasPendingOffer(ServerPlayer player) {
        return persisted(player).hasUUID(PENDING);
    }

    /**
     * Null when there is no pending offer or its Dokkaebi is no longer alive in any level.
     */
    public static NpcDokkaebiEntity pendingDokkaebi(ServerPlayer player) {
        CompoundTag data = persisted(player);
        return !data.hasUUID(PENDING) ? null : find(player.getServer(), data.getUUID(PENDING));
    }

    /**
     * Clamped to 20..70, the same range showOffer writes. A missing key reads as 0 and clamps to
     * 20.
     */
    public static int pendingPlayerShare(ServerPlayer player) {
        return Math.max(20, Math.min(70, persisted(player).getInt(PENDING_SHARE)));
    }

    public static boolean pendingBag(ServerPlayer player) {
        return persisted(player).getBoolean(PENDING_BAG);
    }

    /**
     * The Dokkaebi's cut is the remainder; for example, a player share of 35 gives 65 to the
     * Dokkaebi. If joining the channel returns 0 or less, the pending offer is kept and 0 is
     * returned.
     */
    public static int acceptOffer(ServerPlayer player) {
        NpcDokkaebiEntity dokkaebi = pendingDokkaebi(player);
        if (dokkaebi == null || !eligibleTarget(player)) {
            clearPending(player);
            return fail(player, "That contract offer expired.");
        }
        int playerShare = pendingPlayerShare(player);
        boolean bag = pendingBag(player);
        StarStreamManager.ContractTerms terms =
                new StarStreamManager.ContractTerms(true, 100 - playerShare, true, true, bag);
        if (StarStreamManager.joinNpcDokkaebiChannel(player, dokkaebi, terms) <= 0)
            return 0;
        dokkaebi.addMember(player.getUUID());
        dokkaebi.clearTargetPlayer();
        clearPending(player);
        player.sendSystemMessage(Component.literal(
                "You signed " + dokkaebi.dokkaebiName() + "'s contract: " + playerShare +
                        "% to you / " + (100 - playerShare) + "% to the Dokkaebi" +
                        (bag ? " • permanent Bag access" : "") + '.')
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * The pending offer is cleared before the refusal is recorded. From the fourth recorded
     * refusal on, the Dokkaebi starts a bounty scenario with its living escorts; before that, it
     * waits 300 ticks (15 s) before offering again.
     */
    public static int declineOffer(ServerPlayer player) {
        NpcDokkaebiEntity dokkaebi = pendingDokkaebi(player);
        if (dokkaebi == null) {
            clearPending(player);
            return fail(player, "That contract offer expired.");
        }
        clearPending(player);
        int refused = dokkaebi.recordRefusal();
        if (refused >= 4) {
            List<NpcIncarnationEntity> escorts = resolveEscorts(dokkaebi);
            dokkaebi.playBountyAnimation();
            BountyScenarioManager.start(dokkaebi.getUUID(), dokkaebi.dokkaebiName(), player, escorts);
            dokkaebi.clearTargetPlayer();
        } else {
            dokkaebi.setNextOfferTick(dokkaebi.level().getGameTime() + 20L * 15L);
        }
        return 1;
    }

    /**
     * The channel owner may be a Dokkaebi entity or a player. The Dokkaebi is looked up first; if
     * it is in another dimension or more than 96 blocks away, it is teleported 3 blocks off the
     * member. A player owner is only told, and is teleported only when in the same dimension.
     */
    public static int callDokkaebi(ServerPlayer member) {
        UUID ownerId = StarStreamManager.channelOwner(member);
        if (ownerId == null || member.getServer() == null)
            return fail(member, "You do not have a channel Dokkaebi.");
        NpcDokkaebiEntity npc = find(member.getServer(), ownerId);
        if (npc != null) {
            if (npc.level() != member.level() || npc.distanceToSqr(member) > 96.0 * 96.0)
                npc.teleportTo(member.serverLevel(), member.getX() + 3.0, member.getY() + 3.0,
                        member.getZ() + 3.0, Set.of(), member.getYRot(), 0.0F);
            npc.setTargetPlayer(member.getUUID());
            member.sendSystemMessage(Component.literal(npc.dokkaebiName() + " is on the way.")
                    .withStyle(ChatFormatting.AQUA));
            return 1;
        }
        ServerPlayer owner = member.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null)
            return fail(member, "Your Dokkaebi is currently unavailable.");
        owner.sendSystemMessage(Component.literal(
                member.getGameProfile().getName() + " called for their Dokkaebi.")
                .withStyle(ChatFormatting.AQUA));
        if (owner.level() == member.level())
            owner.teleportTo(member.getX() + 3.0, member.getY(), member.getZ() + 3.0);
        return 1;
    }

    /**
     * Cooldown is 6000 ticks (5 minutes) and is set only when the request succeeds. The remaining
     * time is shown rounded up to whole seconds; for example, 21 ticks left gives (21 + 19) / 20 =
     * 2 s.
     */
    public static int requestScenario(ServerPlayer member) {
        UUID ownerId = StarStreamManager.channelOwner(member);
        if (ownerId == null || member.getServer() == null)
            return fail(member, "Join a channel before requesting a scenario.");
        CompoundTag data = persisted(member);
        long now = member.getServer().overworld().getGameTime();
        long until = data.getLong(REQUEST_COOLDOWN);
        if (until > now)
            return fail(member, "You may request another scenario in " +
                    ((until - now + 19L) / 20L) + "s.");
        NpcDokkaebiEntity npc = find(member.getServer(), ownerId);
        int result;
        if (npc != null)
            result = ChannelScenarioManager.startNpc(npc);
        else {
            ServerPlayer owner = member.getServer().getPlayerList().getPlayer(ownerId);
            if (owner == null)
                return fail(member, "Your Dokkaebi is currently unavailable.");
            owner.sendSystemMessage(Component.literal(member.getGameProfile().getName() +
                    " requested a channel scenario. Choose its grade and type now.")
                    .withStyle(ChatFormatting.AQUA));
            StarStreamMenus.openChannelScenarioGrades(owner);
            member.sendSystemMessage(Component.literal(
                    "Your Dokkaebi is choosing the requested scenario.")
                    .withStyle(ChatFormatting.AQUA));
            result = 1;
        }
        if (result > 0) {
            // Re-reads the sub-compound so changes saved while the scenario started are not
            // overwritten by the earlier copy.
            data = persisted(member);
            data.putLong(REQUEST_COOLDOWN, now + 20L * 60L * 5L);
            save(member, data);
        }
        return result;
    }

    /**
     * Called when an entity loads. It re-tracks a Dokkaebi and re-reserves its stored name. If the
     * world data refuses that name, a new one is drawn; if none is free, the old name stays.
     */
    public static void trackLoaded(Entity entity) {
        if (entity instanceof NpcDokkaebiEntity dokkaebi) {
            track(dokkaebi);
            StarStreamWorldData data = StarStreamWorldData.get(dokkaebi.getServer());
            if (!data.reserveDokkaebiName(dokkaebi.dokkaebiName(), dokkaebi.getUUID())) {
                String replacement = reserveName(dokkaebi.getServer(), dokkaebi.getUUID());
                if (replacement != null) dokkaebi.initializeName(replacement);
            }
        }
    }

    /**
     * Searches every level and returns only a living NpcDokkaebiEntity. Null for a null server or
     * id.
     */
    public static NpcDokkaebiEntity find(MinecraftServer server, UUID id) {
        if (server == null || id == null)
            return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof NpcDokkaebiEntity dokkaebi && dokkaebi.isAlive())
                return dokkaebi;
        }
        return null;
    }

    /**
     * Releases the name reservation and drops the UUID from the tracked set, so the name can be
     * reused and the spawn cap frees up.
     */
    public static void onDestroyed(NpcDokkaebiEntity entity) {
        if (entity == null || entity.getServer() == null)
            return;
        StarStreamWorldData.get(entity.getServer()).releaseDokkaebiName(entity.dokkaebiName(),
                entity.getUUID());
        Set<UUID> ids = TRACKED.get(entity.getServer());
        if (ids != null)
            ids.remove(entity.getUUID());
    }

    /**
     * Resolves the player behind the damage from the causing entity first, then the direct entity,
     * following projectile owners. Returns the player only when they are a mythical-grade Demon
     * King or at the seventh transcendence stage.
     */
    public static ServerPlayer qualifiedAttacker(DamageSource source) {
        if (source == null)
            return null;
        ServerPlayer player = playerOwner(source.getEntity());
        if (player == null) player = playerOwner(source.getDirectEntity());
        if (player == null)
            return null;
        boolean mythicalDemonKing = CosmicAwakeningManager.isDemonKing(player) &&
                CosmicAwakeningManager.grade(player) == CosmicAwakeningManager.Grade.MYTHICAL;
        boolean seventhTranscendent = TranscendenceManager.currentStage(player) == TranscendentRace.Stage.SEVENTH;
        return mythicalDemonKing || seventhTranscendent
                ? player : null;
    }

    /** Lets qualified players deal spiritual damage to a Dokkaebi. Non-finite or huge amounts
     *  are capped to leave the victim at least one point of spiritual health. */
    public static boolean allowSpiritualDamage(NpcDokkaebiEntity victim, Entity attacker,
            Changeable<Float> amount) {
        // Applies the same qualification test as qualifiedAttacker, but starts from an already
        // chosen attacker entity.
        ServerPlayer player = playerOwner(attacker);
        if (player == null)
            return false;
        boolean qualified = (CosmicAwakeningManager.isDemonKing(player) &&
                CosmicAwakeningManager.grade(player) == CosmicAwakeningManager.Grade.MYTHICAL) ||
                TranscendenceManager.currentStage(player) == TranscendentRace.Stage.SEVENTH;
        if (!qualified)
            return false;
        // Retaliation and bounty are triggered even when no amount is supplied.
        onAuthorizedAttack(victim, player);
        if (amount != null && amount.isPresent()) {
            float value = amount.get();
            // Example: an infinite amount against 10000 spiritual health becomes 9999; against
            // 100000 it is capped at 25000; against 0.5 it becomes 0.
            if (!Float.isFinite(value) || value >= 900000.0) {
                double current = TensuraStorages.getExistenceFrom(victim).getSpiritualHealth();
                amount.set((float) Math.min(25000.0, Math.max(0.0, current - 1.0)));
            }
        }
        return true;
    }

    /**
     * Returns the player directly, or the owner of a projectile when that owner is a server
     * player; otherwise null.
     */
    private static ServerPlayer playerOwner(Entity entity) {
        if (entity instanceof ServerPlayer player) return player;
        if (entity instanceof Projectile projectile &&
                projectile.getOwner() instanceof ServerPlayer projectileOwner)
            return projectileOwner;
        return null;
    }

    /**
     * Every authorized hit re-marks the attacker as the retaliation target. A bounty starts only
     * when the attacker has none active, so repeated hits do not stack bounties. Does nothing on
     * the client.
     */
    public static void onAuthorizedAttack(NpcDokkaebiEntity dokkaebi, ServerPlayer attacker) {
        if (dokkaebi == null || attacker == null || dokkaebi.level().isClientSide()) return;
        dokkaebi.setRetaliationTarget(attacker.getUUID());
        dokkaebi.setTarget(attacker);
        if (!BountyScenarioManager.isActive(attacker)) {
            BountyScenarioManager.start(dokkaebi.getUUID(), dokkaebi.dokkaebiName(),
                    attacker, resolveEscorts(dokkaebi));
            attacker.sendSystemMessage(Component.literal(
                    dokkaebi.dokkaebiName() + " has marked you for attacking a Dokkaebi.")
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    /**
     * Runs each tick while a retaliation target is alive. A target in another dimension causes a
     * teleport and skips combat for that tick.
     */
    private static void tickRetaliation(NpcDokkaebiEntity dokkaebi, ServerPlayer target) {
        if (!(dokkaebi.level() instanceof ServerLevel level)) return;
        if (target.level() != level) {
            dokkaebi.teleportTo(target.serverLevel(), target.getX() + 5.0, target.getY() + 3.0,
                    target.getZ() + 5.0, Set.of(), target.getYRot(), 0.0F);
            return;
        }
        long now = level.getGameTime();
        ensureCombatLoadout(dokkaebi);
        dokkaebi.flyToward(target);
        face(dokkaebi, target);
        // Melee within 6 blocks at most every 20 ticks. Clearing invulnerableTime lets the hit
        // land despite hurt immunity, and damage is at least 1 even when the attribute is lower.
        if (dokkaebi.distanceToSqr(target) <= 6.0 * 6.0 && now >= dokkaebi.nextMeleeTick()) {
            dokkaebi.setNextMeleeTick(now + 20L);
            target.invulnerableTime = 0;
            target.hurt(dokkaebi.damageSources().mobAttack(dokkaebi),
                    (float) Math.max(1.0, dokkaebi.getAttributeValue(
                            Attributes.ATTACK_DAMAGE)));
        }
        // Casts the shrine skill every 100 ticks within 40 blocks. Mode 0 is forced and the skill
        // cooldown cleared so the release is not blocked.
        if (now >= dokkaebi.nextShrineTick() && dokkaebi.distanceToSqr(target) <= 40.0 * 40.0) {
            dokkaebi.setNextShrineTick(now + 100L);
            SkillAPI.getSkillsFrom(dokkaebi).getSkill(ModSkills.SHRINE_OF_THE_FALLEN.get())
                    .ifPresent(instance -> {
                        instance.getOrCreateTag().putInt("ShrineSelectedMode", 0);
                        instance.setCoolDowns(0);
                        instance.markDirty();
                        ((ShrineOfTheFallenSkill) ModSkills.SHRINE_OF_THE_FALLEN.get()).onRelease(
                                instance, dokkaebi, 1, 0, 1);
                    });
        }
        // Merciless is used when the target is at or below half health or has Fear, within 16
        // blocks, at most once every 240 ticks.
        boolean mercilessWindow = target.getHealth() <= target.getMaxHealth() * 0.5F ||
                target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        if (mercilessWindow && now >= dokkaebi.nextMercilessTick() &&
                dokkaebi.distanceToSqr(target) <= 16.0 * 16.0) {
            dokkaebi.setNextMercilessTick(now + 12L * 20L);
            SkillAPI.getSkillsFrom(dokkaebi).getSkill(UniqueSkills.MERCILESS.get()).ifPresent(instance -> {
                instance.setCoolDowns(0);
                ((MercilessSkill) UniqueSkills.MERCILESS.get()).onHeld(instance, dokkaebi, 20, 0);
            });
        }
    }

    /**
     * Learns each missing combat skill. The flag is set only when all three are present
     * afterwards, so later calls return at once and a partial loadout is retried.
     */
    private static void ensureCombatLoadout(NpcDokkaebiEntity dokkaebi) {
        if (dokkaebi.getPersistentData().getBoolean("JeremisDokkaebiCombatLoadout")) return;
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(dokkaebi);
            if (storage.getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get()).isEmpty())
                storage.learnSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get());
            if (storage.getSkill(ModSkills.SHRINE_OF_THE_FALLEN.get()).isEmpty())
                storage.learnSkill(ModSkills.SHRINE_OF_THE_FALLEN.get());
            if (storage.getSkill(UniqueSkills.MERCILESS.get()).isEmpty())
                storage.learnSkill(UniqueSkills.MERCILESS.get());
            boolean complete =
                    storage.getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get())
                            .isPresent() &&
                    storage.getSkill(ModSkills.SHRINE_OF_THE_FALLEN.get()).isPresent() &&
                    storage.getSkill(UniqueSkills.MERCILESS.get()).isPresent();
            storage.markDirty();
            if (complete)
                dokkaebi.getPersistentData().putBoolean("JeremisDokkaebiCombatLoadout", true);
        } catch (RuntimeException ignored) {
            // Left unflagged so the next retaliation tick retries.
        }
    }

    /**
     * Yaw uses atan2(-dx, dz): a target straight along +z gives 0 degrees, and one along +x gives
     * -90. Pitch is negated so a higher target gives a negative pitch.
     */
    private static void face(NpcDokkaebiEntity source, LivingEntity target) {
        Vec3 delta = target.getEyePosition().subtract(source.getEyePosition());
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        source.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        source.setYHeadRot(source.getYRot());
        source.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, horizontal)));
        source.getLookControl().setLookAt(target, 90.0F, 90.0F);
    }

    private static void transformAltar(ServerLevel level, BlockPos firePos, BlockPos center,
                                       BlockPos base) {
        // Record surrounding torches before replacing them with redstone torches.
        List<BlockPos> torchPositions = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos pos = center.relative(direction);
            torchPositions.add(pos);
        }
        // The gold layer becomes redstone blocks, then the magisteel block and the fire are
        // cleared, and finally redstone torches are placed at the recorded side positions.
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                level.setBlockAndUpdate(base.offset(x, 0, z), Blocks.REDSTONE_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(center, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(firePos, Blocks.AIR.defaultBlockState());
        for (int i = 0; i < torchPositions.size(); i++)
            level.setBlockAndUpdate(torchPositions.get(i), Blocks.REDSTONE_TORCH.defaultBlockState());
    }

    /**
     * Unless forced, a player with a menu open gets an action-bar hint and a retry after 100
     * ticks. Otherwise new terms are stored: a player share of 20 + nextInt(51), which is 20..70,
     * and a random bag flag. The next offer is then delayed by 1200 ticks before the menu opens.
     */
    private static void showOffer(ServerPlayer player, NpcDokkaebiEntity dokkaebi, boolean force) {
        if (!force && player.containerMenu != player.inventoryMenu) {
            player.displayClientMessage(Component.literal(dokkaebi.dokkaebiName() +
                            " wants to offer a channel contract. Right-click the Dokkaebi to review it.")
                    .withStyle(ChatFormatting.AQUA), true);
            dokkaebi.setNextOfferTick(dokkaebi.level().getGameTime() + 100L);
            return;
        }
        CompoundTag data = persisted(player);
        data.putUUID(PENDING, dokkaebi.getUUID());
        data.putInt(PENDING_SHARE, 20 + dokkaebi.getRandom().nextInt(51));
        data.putBoolean(PENDING_BAG, dokkaebi.getRandom().nextBoolean());
        save(player, data);
        dokkaebi.playOfferAnimation();
        dokkaebi.setNextOfferTick(dokkaebi.level().getGameTime() + 20L * 60L);
        StarStreamMenus.openNpcDokkaebiOffer(player);
    }

    /**
     * Eligible only when alive, in survival or adventure mode, not a Dokkaebi by race, not already
     * in a channel, and without an active bounty.
     */
    private static boolean eligibleTarget(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isCreative() && !player.isSpectator() &&
                DokkaebiRace.currentStage(player) == null &&
                StarStreamManager.channelOwner(player) == null &&
                !BountyScenarioManager.isActive(player);
    }

    /**
     * Looks escorts up only in the Dokkaebi's own level. Dead or unloaded escorts are left out of
     * the result but stay in the stored list.
     */
    private static List<NpcIncarnationEntity> resolveEscorts(NpcDokkaebiEntity dokkaebi) {
        List<NpcIncarnationEntity> values = new ArrayList<>();
        for (UUID id : dokkaebi.escorts()) {
            Entity entity = ((ServerLevel) dokkaebi.level()).getEntity(id);
            if (entity instanceof NpcIncarnationEntity npc && npc.isAlive())
                values.add(npc);
        }
        return values;
    }

    private static void track(NpcDokkaebiEntity entity) {
        if (entity != null && entity.getServer() != null)
            TRACKED.computeIfAbsent(entity.getServer(), ignored -> new LinkedHashSet<>())
                    .add(entity.getUUID());
    }

    private static Set<UUID> tracked(MinecraftServer server) {
        // Prunes with find over all levels. This is the only place dead or unloaded UUIDs leave
        // the set apart from onDestroyed.
        Set<UUID> values = TRACKED.computeIfAbsent(server, ignored -> new LinkedHashSet<>());
        values.removeIf(id -> find(server, id) == null);
        return values;
    }

    /**
     * Shuffles with a seed drawn from the overworld random and returns the first name the world
     * data accepts for this id, or null when every name is refused.
     */
    private static String reserveName(MinecraftServer server, UUID id) {
        List<String> shuffled = new ArrayList<>(NAMES);
        Collections.shuffle(shuffled, new Random(server.overworld().getRandom().nextLong()));
        StarStreamWorldData data = StarStreamWorldData.get(server);
        for (String name : shuffled)
            if (data.reserveDokkaebiName(name, id))
                return name;
        return null;
    }

    /**
     * Picks x and z uniformly in a square of side 2r + 1 around the center, with y at the
     * motion-blocking heightmap top, ignoring leaves.
     */
    private static BlockPos groundNear(ServerLevel level, BlockPos center, int radius) {
        int x = center.getX() + level.getRandom().nextInt(radius * 2 + 1) - radius;
        int z = center.getZ() + level.getRandom().nextInt(radius * 2 + 1) - radius;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Rounds up to whole seconds; for example, 18000 ticks gives "15:00" and 21 ticks gives
     * "0:02".
     */
    private static String formatDuration(long ticks) {
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Returns a copy, or a new empty tag when absent. Edits take effect only after save writes the
     * tag back.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ?
                root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }

    /**
     * Removes all three offer keys together so no partial offer remains.
     */
    private static void clearPending(ServerPlayer player) {
        CompoundTag data = persisted(player);
        data.remove(PENDING);
        data.remove(PENDING_SHARE);
        data.remove(PENDING_BAG);
        save(player, data);
    }

    /**
     * Shows the text in red on the action bar and returns 0 so callers can return it as a failed
     * result.
     */
    private static int fail(ServerPlayer player, String text) {
        if (player != null)
            player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.RED), true);
        return 0;
    }
}
