/*
 * Tracks stops and frozen entities in two static collections. STOPS lists each active stop, and
 * FROZEN maps every held entity to its saved state and the stop that owns it. start and freeze add
 * stops. Each tick call ends stops whose owner is gone or dead, whose time is up or, for a single
 * target, whose target is no longer held. Area stops then lock every new projectile or non-immune
 * living entity in range, and every frozen entity is pinned to its saved position. Ending a stop
 * releases its entities, restoring saved flags and dealing queued damage in one hit.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Stopped time of The World (authority 1), Chronos (2) and The World Over Heaven (3): a 100-block radius that moves
 * with its user locks living entities and suspends projectiles; damage to a locked entity is stored and released
 * when time resumes. Frozen Moment locks one target alone. Server memory only.
 */
public final class TemporalStasisManager {
    public static final double RADIUS = 100.0D;

    /**
     * One stop. escaped holds entities that broke free of it, so its area scan does not lock them
     * again.
     */
    private static final class Stop {
        final UUID source;
        final int authority;
        /**
         * Overworld game time at which the stop ends, whatever level it runs in.
         */
        final long endsAt;
        final boolean area;
        final Set<UUID> escaped = new HashSet<>();

        Stop(UUID source, int authority, long endsAt, boolean area) {
            this.source = source;
            this.authority = authority;
            this.endsAt = endsAt;
            this.area = area;
        }
    }

    /**
     * State saved at lock time and restored on release; sources and stored collect damage taken
     * while held.
     */
    private static final class Frozen {
        final Stop stop;
        final ServerLevel level;
        /**
         * Position the entity is teleported back to on every tick while held.
         */
        final Vec3 pos;
        /**
         * Motion at lock time, given back only to projectiles on release.
         */
        final Vec3 motion;
        final boolean noAi;
        final boolean noGravity;
        final List<DamageSource> sources = new ArrayList<>();
        float stored;

        Frozen(Stop stop, Entity entity) {
            this.stop = stop;
            this.level = (ServerLevel) entity.level();
            this.pos = entity.position();
            this.motion = entity.getDeltaMovement();
            this.noAi = entity instanceof Mob mob && mob.isNoAi();
            this.noGravity = entity.isNoGravity();
        }
    }

    private static final List<Stop> STOPS = new ArrayList<>();
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();

    private TemporalStasisManager() {
    }

    /** Starts an area stop around {@code source}; false when it already runs one or is held by a stronger stop. */
    public static boolean start(ServerPlayer source, int authority, int ticks) {
        // One area stop per source. A source held by a stop of equal or higher authority cannot
        // start one. A weaker hold is broken first and its stored damage is dealt.
        if (isActive(source)) return false;
        Frozen held = FROZEN.get(source.getUUID());
        if (held != null && held.stop.authority >= authority) return false;
        if (held != null) release(source.getUUID(), true);
        MinecraftServer server = source.getServer();
        Stop stop = new Stop(source.getUUID(), authority, now(server) + ticks, true);
        // Iterates a copy because end removes from STOPS. Weaker stops whose online owner is in
        // the same level and within RADIUS of this source are ended, and their stored damage is
        // released.
        for (Stop other : new ArrayList<>(STOPS)) {
            ServerPlayer owner = server.getPlayerList().getPlayer(other.source);
            if (other.authority < authority && owner != null && owner.level() == source.level()
                    && owner.distanceTo(source) <= RADIUS) {
                end(server, other, true);
                owner.sendSystemMessage(Component.literal("A higher temporal authority overwrote your stopped time.")
                        .withStyle(ChatFormatting.DARK_AQUA));
            }
        }
        STOPS.add(stop);
        // Accelerations below this authority are switched off as well; equal ones stay.
        TemporalAccelerationManager.cancelBelow(server, authority);
        sound(source, authority, true);
        return true;
    }

    /** Frozen Moment: locks a single target for {@code ticks} (authority 3 for Over Heaven, else 2). */
    public static boolean freeze(LivingEntity target, ServerPlayer source, int ticks) {
        if (target == source || FROZEN.containsKey(target.getUUID())) return false;
        // Authority 3 when the source has The World Over Heaven, else 2.
        int authority = SkillAPI.getSkillsFrom(source).getSkill(ModSkills.THE_WORLD_OVER_HEAVEN.get()).isPresent() ? 3 : 2;
        Stop stop = new Stop(source.getUUID(), authority, now(source.getServer()) + ticks, false);
        // Immunity is checked before the new stop is added, but it still counts the target's own
        // area stops already in STOPS.
        if (immune(target, stop, source)) return false;
        STOPS.add(stop);
        lock(target, stop);
        return true;
    }

    /** Time Must Flow / Time Beyond Time: breaks out of every weaker stop; its stored damage lands at once. */
    public static boolean tryEscape(LivingEntity entity, int authority) {
        Frozen frozen = FROZEN.get(entity.getUUID());
        // Only a stronger escape authority frees an entity: 3 breaks a stop of authority 2, while
        // 2 does not.
        if (frozen == null || frozen.stop.authority >= authority) return false;
        // Marked as escaped so the area scan of the same stop skips it; other stops can still lock
        // it.
        frozen.stop.escaped.add(entity.getUUID());
        release(entity.getUUID(), true);
        return true;
    }

    public static boolean isActive(ServerPlayer source) {
        return STOPS.stream().anyMatch(stop -> stop.area && stop.source.equals(source.getUUID()));
    }

    public static boolean isFrozen(LivingEntity entity) {
        return entity != null && FROZEN.containsKey(entity.getUUID());
    }

    public static boolean queueDamageIfFrozen(LivingEntity entity, DamageSource source, float amount) {
        Frozen frozen = FROZEN.get(entity.getUUID());
        // Damage that bypasses invulnerability is not queued and lands normally. Other amounts add
        // up, so hits of 4 and 6 store 10.
        if (frozen == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        frozen.sources.add(source);
        frozen.stored += amount;
        return true;
    }

    public static boolean interceptDeathWhileFrozen(LivingEntity entity, DamageSource source) {
        if (!isFrozen(entity) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // A frozen entity at a killing blow is set to 1 health instead, unless the source bypasses
        // invulnerability.
        entity.setHealth(1.0F);
        return true;
    }

    public static void endForSource(ServerPlayer source, boolean releaseStoredDamage) {
        // Without a server no stop is ended.
        if (source.getServer() == null) return;
        for (Stop stop : new ArrayList<>(STOPS)) {
            if (stop.source.equals(source.getUUID())) end(source.getServer(), stop, releaseStoredDamage);
        }
    }

    public static void tick(MinecraftServer server) {
        long now = now(server);
        for (Stop stop : new ArrayList<>(STOPS)) {
            ServerPlayer source = server.getPlayerList().getPlayer(stop.source);
            // A stop ends when its source is offline or dead, when its time is up, or when it is a
            // single-target stop with no entity left in FROZEN. Ended stops release their stored
            // damage.
            if (source == null || !source.isAlive() || now >= stop.endsAt
                    || (!stop.area && FROZEN.values().stream().noneMatch(f -> f.stop == stop))) {
                end(server, stop, true);
                continue;
            }
            if (!stop.area) continue;
            // The box is a cube reaching RADIUS out from the source's bounding box; the distance
            // check trims it to a sphere of radius 100. Entities already held by any stop are
            // skipped, so the first stop to lock an entity keeps it.
            for (Entity entity : source.level().getEntities(source, source.getBoundingBox().inflate(RADIUS))) {
                if (FROZEN.containsKey(entity.getUUID()) || entity.distanceTo(source) > RADIUS) continue;
                // Projectiles are locked with no immunity check; living entities only when they
                // are not immune.
                if (entity instanceof Projectile || (entity instanceof LivingEntity living && !immune(living, stop, source))) {
                    lock(entity, stop);
                }
            }
        }
        Iterator<Map.Entry<UUID, Frozen>> it = FROZEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Frozen> entry = it.next();
            Frozen frozen = entry.getValue();
            Entity entity = frozen.level.getEntity(entry.getKey());
            // Entities no longer found in the saved level, or removed, are dropped without
            // restoring anything.
            if (entity == null || entity.isRemoved()) {
                it.remove();
                continue;
            }
            entity.teleportTo(frozen.pos.x, frozen.pos.y, frozen.pos.z);
            entity.setDeltaMovement(Vec3.ZERO);
            // Players get the visual effect renewed every 20 ticks with a 40 tick duration, so it
            // does not lapse while they are held.
            if (entity instanceof ServerPlayer player && player.tickCount % 20 == 0) {
                player.addEffect(new MobEffectInstance(ModEffects.TIME_STOP_VISUAL, 40, 0, false, false));
            }
        }
    }

    private static boolean immune(LivingEntity entity, Stop stop, ServerPlayer source) {
        // The owner and escaped entities are always immune. Otherwise an entity's authority is the
        // greater of its acceleration and its own area stops. It is immune when that authority is
        // above the stop's, or equal to it with a larger max EP than the source.
        if (entity.getUUID().equals(stop.source) || stop.escaped.contains(entity.getUUID())) return true;
        int own = TemporalAccelerationManager.authority(entity);
        for (Stop other : STOPS) {
            if (other.area && other.source.equals(entity.getUUID())) own = Math.max(own, other.authority);
        }
        return own > stop.authority
                || (own == stop.authority && EnergyHelper.getMaxEP(entity) > EnergyHelper.getMaxEP(source));
    }

    private static void lock(Entity entity, Stop stop) {
        FROZEN.put(entity.getUUID(), new Frozen(stop, entity));
        if (entity instanceof Mob mob) mob.setNoAi(true);
        // Players keep gravity; other entities are made gravity-free so they stay in place.
        if (!(entity instanceof ServerPlayer)) entity.setNoGravity(true);
        entity.setDeltaMovement(Vec3.ZERO);
        if (entity instanceof ServerPlayer player) {
            player.addEffect(new MobEffectInstance(ModEffects.TIME_STOP_VISUAL, 40, 0, false, false));
        }
    }

    private static void release(UUID id, boolean applyDamage) {
        Frozen frozen = FROZEN.remove(id);
        Entity entity = frozen == null ? null : frozen.level.getEntity(id);
        if (entity == null) return;
        if (entity instanceof Mob mob) mob.setNoAi(frozen.noAi);
        entity.setNoGravity(frozen.noGravity);
        // Only projectiles get their motion back, so a living entity resumes from rest.
        if (entity instanceof Projectile) entity.setDeltaMovement(frozen.motion);
        if (entity instanceof ServerPlayer player) player.removeEffect(ModEffects.TIME_STOP_VISUAL);
        if (applyDamage && frozen.stored > 0.0F && entity instanceof LivingEntity living) {
            // Invulnerability ticks are reset so the stored total lands as one hit, attributed to
            // the first queued source: 4 then 6 lands as 10 under the first source.
            living.invulnerableTime = 0;
            living.hurt(frozen.sources.getFirst(), frozen.stored);
        }
    }

    private static void end(MinecraftServer server, Stop stop, boolean releaseStoredDamage) {
        // Returns at once if the stop was already removed, so ending it twice releases nothing
        // twice.
        if (!STOPS.remove(stop)) return;
        // Ids are gathered first because release removes entries from FROZEN, which must not
        // change while forEach walks it.
        List<UUID> held = new ArrayList<>();
        FROZEN.forEach((id, frozen) -> {
            if (frozen.stop == stop) held.add(id);
        });
        held.forEach(id -> release(id, releaseStoredDamage));
        ServerPlayer source = server.getPlayerList().getPlayer(stop.source);
        // Only area stops play the end sound, and only when the source is online.
        if (stop.area && source != null) sound(source, stop.authority, false);
    }

    private static void sound(ServerPlayer source, int authority, boolean start) {
        SoundEvent sound = switch (authority) {
            // Any authority other than 1 or 2 uses the Over Heaven sounds.
            case 1 -> (start ? ModSounds.THE_WORLD_TIME_STOP_START : ModSounds.THE_WORLD_TIME_STOP_END).get();
            case 2 -> (start ? ModSounds.CHRONOS_TIME_STOP_START : ModSounds.CHRONOS_TIME_STOP_END).get();
            default -> (start ? ModSounds.THE_WORLD_OVER_HEAVEN_TIME_STOP_START
                    : ModSounds.THE_WORLD_OVER_HEAVEN_TIME_STOP_END).get();
        };
        source.level().playSound(null, source.blockPosition(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }
}
