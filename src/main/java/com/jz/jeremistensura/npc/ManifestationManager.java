/*
 * Summons a Sponsor body that fights beside its player, keeps it for a fixed time and withdraws
 * it, and also drives the boss bar and music shown around Constellation bodies. A summon checks
 * the grade's thresholds, creates the body through spawn, spends Probability, and records the
 * body's UUID and expiry time in the player's constellation data. Each tick then steers the body
 * until that time passes or the body is gone, and withdraw discards it and clears those keys. Boss
 * bars and per-player music end times live in two static maps keyed by body UUID, filled lazily
 * and emptied by releaseExternalConstellationPresentation.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** NPC Sponsor manifestations beside their incarnation, and the boss bar and music of Constellation bodies. */
public final class ManifestationManager {
    /**
     * Keys in the player's constellation data: the body's UUID, the game time it expires, and the
     * day number of the last final intervention.
     */
    private static final String PD_ENTITY = "JeremisManifestationEntity";
    private static final String PD_UNTIL = "JeremisManifestationUntil";
    private static final String PD_INTERVENTION_DAY = "JeremisManifestationInterventionDay";
    /**
     * Stored on the body itself and holds the owner's UUID, which links the body back to its
     * player for friendly-fire checks and death handling.
     */
    private static final String TAG_OWNER = "JeremisManifestationOwner";
    /**
     * Manifestation lifetime in ticks: 6000 / 20 = 300 seconds.
     */
    private static final long DURATION = 6_000L;
    /**
     * Ticks before a player's boss music may start again: 2400 / 20 = 120 seconds.
     */
    private static final long TRACK_TICKS = 2_400L;
    /**
     * Radius in blocks for the boss bar and music, compared squared (64 * 64 = 4096).
     */
    private static final double PRESENTATION_RANGE = 64.0;
    /**
     * One boss bar per body UUID, created on first use by bar and kept until released.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new ConcurrentHashMap<>();
    /**
     * Body UUID to an inner map of player UUID to the game time at which that player's music may
     * restart.
     */
    private static final Map<UUID, Map<UUID, Long>> MUSIC = new ConcurrentHashMap<>();

    private ManifestationManager() {
    }

    /**
     * Thresholds a grade must meet; narrative and mythical count completed scenarios of that kind,
     * and an ep of 0 is left out of the status output.
     */
    private record Requirement(int favor, double probability, int scenarios, int narrative, int mythical, double ep) {
    }

    /**
     * The switch has no default, so the language requires it to cover every Grade constant.
     * Example: NARRATIVE needs 600 Favor, 50,000 Probability, 10 scenarios and 1 Narrative
     * scenario.
     */
    private static Requirement requirement(NpcConstellation.Grade grade) {
        return switch (grade) {
            case HISTORICAL -> new Requirement(300, 10_000.0, 5, 0, 0, 0.0);
            case NARRATIVE -> new Requirement(600, 50_000.0, 10, 1, 0, 0.0);
            case MYTH -> new Requirement(1_000, 250_000.0, 20, 0, 1, 10_000_000.0);
        };
    }

    /**
     * Returns 1 after printing, or 0 through fail when the player has no NPC Sponsor.
     */
    public static int status(ServerPlayer player) {
        Optional<NpcConstellation> npc = NpcSponsorManager.sponsor(player);
        if (npc.isEmpty()) return fail(player, "You do not have an NPC Sponsor.");
        Requirement need = requirement(npc.get().grade());
        player.sendSystemMessage(Component.literal("[Manifestation] " + npc.get().displayName() + " ("
                + npc.get().grade().display() + ")").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Favor " + NpcSponsorManager.favor(player) + "/" + need.favor()
                + ", Probability " + Math.round(ConstellationData.probability(player)) + "/" + Math.round(need.probability())
                + ", scenarios " + NpcSponsorManager.completedScenarios(player) + "/" + need.scenarios()));
        // This line is shown only for grades that need a Narrative or Mythical scenario, and the
        // EP part only when ep is above 0, which among these grades is MYTH alone.
        if (need.narrative() > 0 || need.mythical() > 0) {
            player.sendSystemMessage(Component.literal("Narrative " + NpcSponsorManager.completedNarrativeScenarios(player)
                    + "/" + need.narrative() + ", Mythical " + NpcSponsorManager.completedMythicalScenarios(player) + "/"
                    + need.mythical() + (need.ep() > 0 ? ", EP " + Math.round(ep(player)) + "/" + Math.round(need.ep()) : "")));
        }
        // Remaining seconds are (expiry − now) / 20 with integer division; for example 1,250 ticks
        // left shows 62s.
        ConstellationManifestationEntity active = active(player);
        player.sendSystemMessage(Component.literal(active == null ? "No manifestation is active."
                : "Manifested: " + Math.round(active.getHealth()) + " HP, "
                + (data(player).getLong(PD_UNTIL) - player.level().getGameTime()) / 20L + "s left.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int summon(ServerPlayer player) {
        if (!FeatureConfig.manifestationsEnabled()) return fail(player, "Manifestations are disabled by server config.");
        Optional<NpcConstellation> npc = NpcSponsorManager.sponsor(player);
        if (npc.isEmpty()) return fail(player, "You do not have an NPC Sponsor.");
        if (active(player) != null) return fail(player, "Your Sponsor is already manifested.");
        Requirement need = requirement(npc.get().grade());
        // Only the first unmet requirement is reported, checked in the order Favor, Probability,
        // scenarios, Narrative, Mythical, EP. Example: a HISTORICAL Sponsor with 350 Favor and
        // 8,000 Probability yields "10000 Probability".
        String missing = NpcSponsorManager.favor(player) < need.favor() ? need.favor() + " Favor"
                : ConstellationData.probability(player) < need.probability() ? Math.round(need.probability()) + " Probability"
                : NpcSponsorManager.completedScenarios(player) < need.scenarios() ? need.scenarios() + " completed Sponsor scenarios"
                : NpcSponsorManager.completedNarrativeScenarios(player) < need.narrative() ? need.narrative() + " Narrative scenario"
                : NpcSponsorManager.completedMythicalScenarios(player) < need.mythical() ? need.mythical() + " Mythical scenario"
                : ep(player) < need.ep() ? Math.round(need.ep()) + " EP" : null;
        if (missing != null) return fail(player, "A " + npc.get().grade().display() + " manifestation requires " + missing + ".");
        // The body appears 1.5 blocks off on both x and z; boss is false, so no boss bar is set up
        // here.
        ConstellationManifestationEntity entity = spawn(player.serverLevel(), player.getX() + 1.5, player.getY(),
                player.getZ() + 1.5, npc.get(), false);
        if (entity == null) return fail(player, "Your Sponsor could not manifest here.");
        // Probability is deducted only after the spawn succeeded, so a failed spawn costs nothing.
        ConstellationData.addProbability(player, -need.probability());
        entity.getPersistentData().putUUID(TAG_OWNER, player.getUUID());
        entity.setCustomName(Component.literal(npc.get().displayName() + " (Manifestation)").withStyle(ChatFormatting.LIGHT_PURPLE));
        CompoundTag data = data(player);
        data.putUUID(PD_ENTITY, entity.getUUID());
        // Expiry is stored as absolute game time, which tick compares against.
        data.putLong(PD_UNTIL, player.level().getGameTime() + DURATION);
        // The edited tag is handed back to ConstellationData.save after both keys are set.
        ConstellationData.save(player, data);
        player.sendSystemMessage(Component.literal("The constellation '" + npc.get().displayName()
                + "' has manifested beside you.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static int dismiss(ServerPlayer player) {
        // Gives 0 when no live body is found, so nothing is withdrawn and no message is sent.
        if (active(player) == null) return fail(player, "Your Sponsor is not manifested.");
        withdraw(player, "Your Sponsor's manifestation has withdrawn.");
        return 1;
    }

    public static void tick(ServerPlayer player) {
        // Returns at once when no body is recorded, before any config or entity lookup.
        if (!data(player).hasUUID(PD_ENTITY)) return;
        if (!FeatureConfig.manifestationsEnabled()) {
            suspendForConfig(player);
            return;
        }
        ConstellationManifestationEntity entity = active(player);
        // Withdraws when no live body is found in any loaded level, or once the stored expiry time
        // has been reached.
        if (entity == null || player.level().getGameTime() >= data(player).getLong(PD_UNTIL)) {
            withdraw(player, "Your Sponsor's manifestation has returned to the stars.");
            return;
        }
        // With the body in another dimension nothing is steered, but the expiry time keeps
        // running.
        if (entity.level() != player.level()) return;
        LivingEntity target = player.getLastHurtByMob();
        // The target is the last mob that hurt the player, chased only while it is alive, is not
        // the body itself and is within 24 blocks of the body.
        if (target != null && target.isAlive() && target != entity && entity.distanceToSqr(target) <= 24.0 * 24.0) {
            entity.setTarget(target);
            entity.getNavigation().moveTo(target, 1.25);
            if (entity.distanceToSqr(target) <= 3.5 * 3.5) {
                NpcConstellation.Grade grade = constellationGrade(entity);
                // Damage is dealt on every tick the target stays within 3.5 blocks: 90 for MYTH,
                // 40 for NARRATIVE, and 15 otherwise, including a null grade. The flag is true for
                // any grade other than HISTORICAL, null included.
                ConstellationDamageHelper.deal(entity, target, grade == NpcConstellation.Grade.MYTH ? 90.0F
                        : grade == NpcConstellation.Grade.NARRATIVE ? 40.0F : 15.0F, grade != NpcConstellation.Grade.HISTORICAL);
            }
        } else if (entity.distanceToSqr(player) > 6.0 * 6.0) {
            // With no valid target, the body follows only once it is more than 6 blocks from the
            // player.
            entity.getNavigation().moveTo(player, 1.2);
        }
    }

    public static void suspendForConfig(ServerPlayer player) {
        if (data(player).hasUUID(PD_ENTITY)) withdraw(player, "Manifestations were suspended by server config.");
    }

    /**
     * Withdraws without a message and clears the intervention day, so a fresh intervention becomes
     * available.
     */
    public static void clearForReset(ServerPlayer player) {
        withdraw(player, null);
        CompoundTag data = data(player);
        data.remove(PD_INTERVENTION_DAY);
        ConstellationData.save(player, data);
    }

    public static boolean isManifestation(Entity entity) {
        return entity instanceof ConstellationManifestationEntity;
    }

    /**
     * Returns null for anything other than a manifestation body, or for a body whose id matches no
     * constellation.
     */
    public static NpcConstellation.Grade constellationGrade(Entity entity) {
        return entity instanceof ConstellationManifestationEntity body
                ? NpcConstellation.byIdOrName(body.getConstellationId()).map(NpcConstellation::grade).orElse(null) : null;
    }

    /** Cancels friendly fire between a player and their own manifestation. */
    public static boolean applyIncomingDamage(LivingEntity victim, float amount, Entity attacker) {
        // True when either side's owner tag holds the other side's UUID, so the owner hitting its
        // body and the body hitting its owner both match.
        if (victim == null || attacker == null) return false;
        return victim.getPersistentData().hasUUID(TAG_OWNER) && victim.getPersistentData().getUUID(TAG_OWNER).equals(attacker.getUUID())
                || attacker.getPersistentData().hasUUID(TAG_OWNER) && attacker.getPersistentData().getUUID(TAG_OWNER).equals(victim.getUUID());
    }

    /** A manifested Sponsor with 750 Favor saves its incarnation once a day, spending the manifestation. */
    public static boolean tryFinalIntervention(ServerPlayer player) {
        ConstellationManifestationEntity entity = active(player);
        // Day numbers start at 1, so day 1 differs from the 0 that getLong gives for a missing
        // key. For example, dayTime 30,000 gives 30000 / 24000 + 1 = 2.
        long day = player.level().getDayTime() / 24_000L + 1L;
        // Needs a live body in the same level within 32 blocks, at least 750 Favor, and no
        // intervention yet on this day.
        if (entity == null || entity.level() != player.level() || entity.distanceToSqr(player) > 32.0 * 32.0
                || NpcSponsorManager.favor(player) < 750 || data(player).getLong(PD_INTERVENTION_DAY) == day) {
            return false;
        }
        // The player is set to half of maximum health and put out, then the day is recorded before
        // the body is withdrawn.
        player.setHealth(player.getMaxHealth() * 0.5F);
        player.clearFire();
        CompoundTag data = data(player);
        data.putLong(PD_INTERVENTION_DAY, day);
        ConstellationData.save(player, data);
        withdraw(player, "Your Sponsor's manifestation intervened and spent itself to save you.");
        return true;
    }

    /** An owned manifestation that would die is withdrawn instead. */
    public static boolean handleUnexpectedDeath(LivingEntity entity) {
        // Bodies without an owner tag, such as those from spawn used as bosses, return false and
        // are left to die normally.
        if (!(entity instanceof ConstellationManifestationEntity) || !entity.getPersistentData().hasUUID(TAG_OWNER)) return false;
        UUID owner = entity.getPersistentData().getUUID(TAG_OWNER);
        // When the owner is offline the body is released and discarded directly. The owner's keys
        // stay until their next tick, when active finds no body and withdraw clears them.
        ServerPlayer player = entity.getServer() == null ? null : entity.getServer().getPlayerList().getPlayer(owner);
        if (player != null) {
            withdraw(player, "Your Sponsor's manifestation was overwhelmed and withdrew.");
        } else {
            releaseExternalConstellationPresentation(entity);
            entity.discard();
        }
        return true;
    }

    /**
     * Marks the body as persistent and creates its boss bar, which has no viewers until the
     * presentation tick adds them.
     */
    public static void prepareExternalConstellation(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        entity.setConstellationId(constellation.id());
        entity.setPersistenceRequired();
        bar(entity);
    }

    public static void tickExternalConstellationPresentation(ConstellationManifestationEntity entity, String id) {
        // Runs only on the server and only while the body is alive.
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()) return;
        ServerBossEvent bar = bar(entity);
        // Progress is health over maximum health clamped to 0..1; for example 2,500 / 10,000 gives
        // 0.25.
        bar.setProgress(Math.max(0.0F, Math.min(1.0F, entity.getHealth() / entity.getMaxHealth())));
        SoundEvent music = music(NpcConstellation.byIdOrName(id).orElse(null));
        Map<UUID, Long> records = MUSIC.computeIfAbsent(entity.getUUID(), ignored -> new HashMap<>());
        long now = level.getGameTime();
        // Iterates over a copy because removePlayer changes the bar's player set during the loop.
        for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) {
            if (player.level() != level || player.distanceToSqr(entity) > PRESENTATION_RANGE * PRESENTATION_RANGE) bar.removePlayer(player);
        }
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(entity) > PRESENTATION_RANGE * PRESENTATION_RANGE) continue;
            bar.addPlayer(player);
            Long end = records.get(player.getUUID());
            // Music starts on a player's first entry and again once 2,400 ticks have passed. The
            // record outlives leaving range, so re-entering does not restart it early: a track
            // first played at tick 1000 next plays at 3400 or later.
            if (music != null && (end == null || now >= end)) {
                player.playNotifySound(music, SoundSource.RECORDS, 1.0F, 1.0F);
                records.put(player.getUUID(), now + TRACK_TICKS);
            }
        }
    }

    /**
     * Drops the body's boss bar from every viewer and forgets its music records.
     */
    public static void releaseExternalConstellationPresentation(Entity entity) {
        if (entity != null) releaseExternalConstellationPresentation(entity.getUUID(), entity.getServer());
    }

    public static void releaseExternalConstellationPresentation(UUID id, MinecraftServer server) {
        if (id == null) return;
        ServerBossEvent bar = BARS.remove(id);
        if (bar != null) bar.removeAllPlayers();
        MUSIC.remove(id);
    }

    /** A Constellation body with its grade's restored values; null when it could not be added. */
    public static ConstellationManifestationEntity spawn(ServerLevel level, double x, double y, double z,
                                                         NpcConstellation constellation, boolean boss) {
        // Returns null if the entity type cannot create an instance or the level refuses it.
        ConstellationManifestationEntity entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level);
        if (entity == null) return null;
        // SECRETIVE_PLOTTER overrides its grade's values with its own larger ones.
        boolean plotter = constellation == NpcConstellation.SECRETIVE_PLOTTER;
        NpcConstellation.Grade grade = constellation.grade();
        // Health, spiritual health and EP by grade; NARRATIVE, for example, gets 4,000, 7,500 and
        // 12,000,000.
        double hp = plotter ? 50_000.0 : grade == NpcConstellation.Grade.MYTH ? 10_000.0 : grade == NpcConstellation.Grade.NARRATIVE ? 4_000.0 : 2_000.0;
        double shp = plotter ? 75_000.0 : grade == NpcConstellation.Grade.MYTH ? 15_000.0 : grade == NpcConstellation.Grade.NARRATIVE ? 7_500.0 : 5_000.0;
        double ep = plotter ? 1_000_000_000.0 : grade == NpcConstellation.Grade.MYTH ? 40_000_000.0 : grade == NpcConstellation.Grade.NARRATIVE ? 12_000_000.0 : 5_000_000.0;
        entity.setConstellationId(constellation.id());
        entity.moveTo(x, y, z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        setAttribute(entity, Attributes.MAX_HEALTH, hp);
        setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, shp);
        setAttribute(entity, Attributes.ARMOR, grade == NpcConstellation.Grade.MYTH ? 30.0 : 20.0);
        setAttribute(entity, Attributes.MOVEMENT_SPEED, 0.36);
        setAttribute(entity, Attributes.FOLLOW_RANGE, 96.0);
        setAttribute(entity, Attributes.KNOCKBACK_RESISTANCE, 1.0);
        // Health is set after MAX_HEALTH is raised, so the body starts full at the new maximum.
        entity.setHealth(entity.getMaxHealth());
        if (!level.addFreshEntity(entity)) return null;
        // Defense and EP are applied only after the entity has been added to the level.
        ConstellationDefenseHelper.applyGradeSpiritualDefense(entity, grade);
        EnergyHelper.setBaseMaxEP(entity, ep);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(ep);
        existence.setSpiritualHealth(shp);
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        ConstellationBossCombat.prepare(entity, constellation);
        if (boss) prepareExternalConstellation(entity, constellation);
        return entity;
    }

    /**
     * One bar per UUID, with its title fixed at creation: the custom name if set, otherwise the
     * constellation's display name, otherwise "Constellation".
     */
    private static ServerBossEvent bar(ConstellationManifestationEntity entity) {
        return BARS.computeIfAbsent(entity.getUUID(), ignored -> new ServerBossEvent(
                entity.hasCustomName() ? entity.getCustomName() : Component.literal(NpcConstellation.byIdOrName(
                        entity.getConstellationId()).map(NpcConstellation::displayName).orElse("Constellation")),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10));
    }

    /**
     * Constellations without a track yield null, so their bar is shown without music.
     */
    private static SoundEvent music(NpcConstellation constellation) {
        if (constellation == null) return null;
        return switch (constellation) {
            case FATHER_OF_THE_RICH_NIGHT -> ModSounds.FATHER_OF_THE_RICH_NIGHT_BOSS_MUSIC.get();
            case SCRIBE_OF_HEAVEN -> ModSounds.SCRIBE_OF_HEAVEN_BOSS_MUSIC.get();
            case LIGHTNING_THRONE -> ModSounds.LIGHTNING_THRONE_BOSS_MUSIC.get();
            case MOST_ANCIENT_LIBERATOR -> ModSounds.MOST_ANCIENT_LIBERATOR_BOSS_MUSIC.get();
            case WITCH_WHO_CONSUMED_HALF_THE_WORLD -> ModSounds.WITCH_WHO_CONSUMED_HALF_THE_WORLD_BOSS_MUSIC.get();
            case SECRETIVE_PLOTTER -> ModSounds.SECRETIVE_PLOTTER_BOSS_MUSIC.get();
            case EMPEROR_OF_HEROES -> ModSounds.EMPEROR_OF_HEROES_BOSS_MUSIC.get();
            default -> null;
        };
    }

    /**
     * Searches every loaded level for the stored UUID and returns the body only while it is alive.
     */
    private static ConstellationManifestationEntity active(ServerPlayer player) {
        CompoundTag data = data(player);
        if (!data.hasUUID(PD_ENTITY) || player.getServer() == null) return null;
        UUID id = data.getUUID(PD_ENTITY);
        for (ServerLevel level : player.getServer().getAllLevels()) {
            if (level.getEntity(id) instanceof ConstellationManifestationEntity body && body.isAlive()) return body;
        }
        return null;
    }

    /**
     * The keys are cleared even when no body is found, and the message is sent only if a body key
     * existed, so repeat calls stay silent.
     */
    private static void withdraw(ServerPlayer player, String message) {
        ConstellationManifestationEntity entity = active(player);
        if (entity != null) {
            releaseExternalConstellationPresentation(entity);
            entity.discard();
        }
        CompoundTag data = data(player);
        boolean had = data.hasUUID(PD_ENTITY);
        data.remove(PD_ENTITY);
        data.remove(PD_UNTIL);
        ConstellationData.save(player, data);
        if (had && message != null) player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static CompoundTag data(ServerPlayer player) {
        return ConstellationData.data(player);
    }

    private static double ep(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).getEP();
    }

    /**
     * Attributes this entity lacks are skipped.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Returns 0 so that command callers see a failure.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
