/*
 * Runs the server-side rules for a family of water abilities: rooting, silencing, teleport locks,
 * stacking pressure slows, damage redirection to an owner, a timed area flood and several direct
 * attacks. Most per-target state lives as absolute game-tick deadlines and anchor coordinates in
 * each entity's persistent NBT. A few static maps hold state that links entities or outlives one
 * entity: grasp ownership, running floods, saved weather and regeneration discount expiry. The
 * skill hooks installed by init block casting while a silence deadline is pending.
 * tickTrackedEntities, called once per server tick, enforces the stored deadlines and advances
 * floods. Every deadline is compared against gameTime, so writers and readers share the overworld
 * clock.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.barrier.WaterJailEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Holds only static members and cannot be instantiated. All mutable state is in the static
 * collections below or in entity NBT, so callers go through the public static methods.
 */
public final class AbyssalAuthorityManager {

    /**
     * BURDEN_LIST sits on the owner as a list of compounds, each holding "UUID" and "Name".
     * BURDEN_OWNER sits on each listed target and points back at the owner. Damage redirection
     * needs both sides to agree.
     */
    private static final String BURDEN_LIST = "JeremisAbyssalBurdenTargets";
    private static final String BURDEN_OWNER = "JeremisAbyssalBurdenOwner";
    /**
     * PRESSURE is an int stack count that readers clamp to 0..10. OWNER, SEEN, GAIN and MASTERED
     * record who last applied it, when it was last refreshed, when it last changed, and which
     * per-stack rate to use.
     */
    private static final String PRESSURE = "JeremisHadalPressure";
    private static final String PRESSURE_OWNER = "JeremisHadalPressureOwner";
    private static final String PRESSURE_LAST_SEEN = "JeremisHadalPressureSeen";
    private static final String PRESSURE_LAST_GAIN = "JeremisHadalPressureGain";
    private static final String PRESSURE_MASTERY = "JeremisHadalPressureMastered";
    /**
     * ROOT_UNTIL is a game-tick deadline. While it is in the future, tickLockedEntity pins the
     * entity to the stored X/Y/Z, but only when the entity is in the stored dimension.
     */
    private static final String ROOT_UNTIL = "JeremisAbyssalRootUntil";
    private static final String ROOT_X = "JeremisAbyssalRootX";
    private static final String ROOT_Y = "JeremisAbyssalRootY";
    private static final String ROOT_Z = "JeremisAbyssalRootZ";
    private static final String ROOT_DIM = "JeremisAbyssalRootDim";
    /**
     * Absolute game-tick deadlines. A missing key reads as 0 from CompoundTag.getLong, which is
     * never later than the current time, so absence means the effect is off.
     */
    private static final String SILENCE_UNTIL = "JeremisAbyssalSilenceUntil";
    private static final String NO_HEAL_UNTIL = "JeremisAbyssalNoHealUntil";
    private static final String NO_TELEPORT_UNTIL = "JeremisAbyssalNoTeleportUntil";
    /**
     * Position recorded on the previous tick while a teleport lock is active. It is used to detect
     * and undo jumps of more than 8 blocks.
     */
    private static final String LAST_X = "JeremisAbyssalLastX";
    private static final String LAST_Y = "JeremisAbyssalLastY";
    private static final String LAST_Z = "JeremisAbyssalLastZ";
    private static final String LAST_DIM = "JeremisAbyssalLastDim";
    /**
     * Grasp state on the target: who holds it, whether it is hard, which tentacle entity is bound
     * to it, and the player's flight state before the first grasp so it can be restored.
     */
    private static final String GRASP_OWNER = "JeremisAbyssalGraspOwner";
    private static final String GRASP_HARD = "JeremisAbyssalGraspHard";
    private static final String GRASP_TENTACLE = "JeremisAbyssalGraspTentacle";
    private static final String GRASP_WAS_FLYING = "JeremisAbyssalGraspWasFlying";
    /**
     * Marker written on the water jail spawned by useMarianaPrison, so that jail can be told apart
     * from other WaterJailEntity instances.
     */
    private static final String PRISON_JAIL = "JeremisMarianaPrisonJail";
    /**
     * Game tick of the last passive heal. It prevents a second heal when applyResidualPassive runs
     * more than once in the same tick.
     */
    private static final String RESIDUAL_HEAL_TICK = "JeremisAbyssalResidualHealTick";
    /**
     * Anchor and deadline for absolute stillness. These are kept apart from the root keys, so
     * stillness and rooting can overlap without overwriting each other's anchor.
     */
    private static final String ABSOLUTE_STILL_UNTIL = "JeremisAbsoluteStillUntil";
    private static final String ABSOLUTE_STILL_X = "JeremisAbsoluteStillX";
    private static final String ABSOLUTE_STILL_Y = "JeremisAbsoluteStillY";
    private static final String ABSOLUTE_STILL_Z = "JeremisAbsoluteStillZ";
    private static final String ABSOLUTE_STILL_DIM = "JeremisAbsoluteStillDimension";
    /**
     * Modifier ids. replaceModifier always removes by id before adding, so each id holds at most
     * one modifier per attribute and re-applying never stacks.
     */
    private static final ResourceLocation PRESSURE_SPEED = id("hadal_pressure_speed");
    private static final ResourceLocation PRESSURE_ATTACK_SPEED = id("hadal_pressure_attack_speed");
    private static final ResourceLocation PRESSURE_MAGIC_COST = id("hadal_pressure_magic_cost");
    private static final ResourceLocation OCEAN_MAGIC_REGEN = id("ocean_memory_magicule_regeneration");
    private static final ResourceLocation OCEAN_SWIM_SPEED = id("ocean_memory_underwater_speed");
    private static final ResourceLocation REGENERATION_SKILL_COST = id("abyssal_regeneration_skill_cost");
    /**
     * Owner UUIDs whose redirected hurt is in progress. The owner.hurt call fires the
     * incoming-damage event again for the owner, and membership here stops that damage from being
     * redirected a second time.
     */
    private static final Set<UUID> REDIRECTING = new HashSet<>();
    /**
     * At most one flood per caster, keyed by the caster's UUID. startCrushDepth replaces any
     * earlier entry for the same caster.
     */
    private static final Map<UUID, CrushDepthState> CRUSH_DEPTH = new HashMap<>();
    /**
     * Rain and thunder state of a dimension before its first running flood. It is recorded only
     * once per dimension and consumed when the last flood there ends.
     */
    private static final Map<ResourceKey<Level>, WeatherBaseline> CRUSH_WEATHER_BASELINE = new HashMap<>();
    /**
     * Game tick after which tickTrackedEntities removes a player's regeneration cost discount, set
     * one tick after an activation or toggle.
     */
    private static final Map<UUID, Long> REGEN_COST_UNTIL = new HashMap<>();
    /**
     * Owner UUID to the set of targets it currently grasps. It lets releaseGraspsOwnedBy find
     * targets without scanning entity NBT.
     */
    private static final Map<UUID, Set<UUID>> ACTIVE_GRASPS = new HashMap<>();
    /**
     * Guards init so each listener is registered once, even if init is called repeatedly.
     */
    private static boolean initialized;

    private AbyssalAuthorityManager() {
    }

    /**
     * Registers four SkillEvents listeners. Activate and toggle enforce silence and arm the
     * regeneration discount. Pre-tick and post-tick wrap a regeneration skill's own tick with the
     * discount, so it applies during that tick only.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Returning interruptFalse cancels the activation. The message is only sent when heldTicks
        // is 0, so holding the key does not repeat it every tick.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> {
            if (entity == null || entity.level().isClientSide()) {
                return EventResult.pass();
            }
            long now = gameTime(entity);
            // A silenced entity may still start a domain activation while inside the Mariana
            // domain, as judged by DomainManager. This lets it answer that domain with its own.
            boolean marianaCounterDomain = selected != null && !selected.isEmpty()
                    && DomainManager.isInsideMariana(entity)
                    && DomainManager.isDomainActivation(selected.get(), mode);
            if (entity.getPersistentData().getLong(SILENCE_UNTIL) > now && !marianaCounterDomain) {
                if (entity instanceof ServerPlayer player && heldTicks == 0) {
                    player.displayClientMessage(Component.literal("Skills silenced.").withStyle(ChatFormatting.DARK_AQUA), true);
                }
                return EventResult.interruptFalse();
            }
            // The discount is applied now and given an expiry one tick later. tickTrackedEntities
            // removes it once the clock passes that tick. applyRegenerationSkillDiscount does
            // nothing for tier 0, so recording the expiry is harmless then.
            if (selected != null && !selected.isEmpty() && isRegenerationSkill(selected.get())) {
                applyRegenerationSkillDiscount(entity);
                REGEN_COST_UNTIL.put(entity.getUUID(), now + 1L);
            }
            return EventResult.pass();
        });
        // Toggling has no domain exemption, and the silence message is sent on every blocked
        // toggle.
        SkillEvents.TOGGLE_SKILL.register((selected, entity) -> {
            if (entity == null || entity.level().isClientSide()) {
                return EventResult.pass();
            }
            long now = gameTime(entity);
            if (entity.getPersistentData().getLong(SILENCE_UNTIL) > now) {
                if (entity instanceof ServerPlayer player) {
                    player.displayClientMessage(Component.literal("Skills silenced.").withStyle(ChatFormatting.DARK_AQUA), true);
                }
                return EventResult.interruptFalse();
            }
            if (selected != null && !selected.isEmpty() && isRegenerationSkill(selected.get())) {
                applyRegenerationSkillDiscount(entity);
                REGEN_COST_UNTIL.put(entity.getUUID(), now + 1L);
            }
            return EventResult.pass();
        });
        // Applies the discount just before a regeneration skill ticks, for players holding either
        // ocean skill. The post-tick listener removes it right after, so other skills ticking
        // later do not get the lower cost.
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) -> {
            if (entity != null && !entity.level().isClientSide()
                    && isRegenerationSkill(instance)
                    && oceanAuthorityTier(entity) > 0) {
                applyRegenerationSkillDiscount(entity);
            }
            return EventResult.pass();
        });
        SkillEvents.SKILL_POST_TICK.register((instance, entity) -> {
            if (entity != null && !entity.level().isClientSide() && isRegenerationSkill(instance)) {
                clearRegenerationSkillDiscount(entity);
            }
        });
    }

    /**
     * Returns true and spends nothing for a null entity or a non-positive amount. The 0.001
     * tolerance accepts rounding shortfalls: with 49.9995 stored and a cost of 50, 50.0005 is not
     * below 50, so the cost is paid and the pool is clamped to 0.
     */
    public static boolean consumeMagicules(LivingEntity entity, double amount) {
        if (entity == null || amount <= 0.0D) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() + 0.001D < amount) {
            return false;
        }
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - amount));
        existence.markDirty();
        return true;
    }

    /**
     * Adds a fraction of maximum magicules, capped at the maximum. With max 1000, current 900 and
     * fraction 0.2, the result is min(1000, 1100) = 1000.
     */
    public static void restoreMagicules(LivingEntity entity, double fraction) {
        if (entity == null || fraction <= 0.0D) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + EnergyHelper.getMaxMagicule(entity) * fraction));
        existence.markDirty();
    }

    /**
     * Candidates are gathered from a box grown by 5, then filtered to a sphere of radius 5
     * (squared distance at most 25). One candidate is returned directly. With several, the entity
     * from NewSkillSupport.target within 8 is preferred if it is among them, otherwise one is
     * picked at random.
     */
    public static LivingEntity chooseGraspTarget(LivingEntity user) {
        if (user == null) {
            return null;
        }
        AABB box = user.getBoundingBox().inflate(5.0D);
        List<LivingEntity> candidates = user.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != user && e.isAlive() && !e.isSpectator() && user.distanceToSqr(e) <= 25.0D);
        if (candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.getFirst();
        }
        LivingEntity looked = NewSkillSupport.target(user, 8.0D);
        if (looked != null && candidates.contains(looked)) {
            return looked;
        }
        return candidates.get(user.getRandom().nextInt(candidates.size()));
    }

    /**
     * Same 5-block sphere as chooseGraspTarget, returned as an unmodifiable List.copyOf snapshot.
     */
    public static List<LivingEntity> chooseGraspTargets(LivingEntity user) {
        if (user == null) {
            return List.of();
        }
        AABB box = user.getBoundingBox().inflate(5.0D);
        return List.copyOf(user.level().getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity != user && entity.isAlive() && !entity.isSpectator() && user.distanceToSqr(entity) <= 25.0D));
    }

    /**
     * Every grasp deadline starts four ticks ahead. Once it passes, tickLockedEntity tears the
     * grasp down, so a lasting grasp needs refreshGrasp calls to keep extending it.
     */
    public static void beginGrasp(LivingEntity caster, LivingEntity target, int seconds, boolean hard) {
        if (caster == null || target == null) {
            return;
        }
        long until = gameTime(caster) + 4L;
        CompoundTag data = target.getPersistentData();
        // When another caster already holds the target, it is removed from that caster's
        // ACTIVE_GRASPS set before ownership is overwritten.
        if (data.hasUUID(GRASP_OWNER) && !data.getUUID(GRASP_OWNER).equals(caster.getUUID())) {
            untrackGrasp(data.getUUID(GRASP_OWNER), target.getUUID());
        }
        // Flight state is saved only when no grasp is recorded. A chain of re-grasps therefore
        // keeps the state from before the first one, which restoreGraspFlight later restores.
        if (!data.hasUUID(GRASP_OWNER) && target instanceof ServerPlayer player) {
            data.putBoolean(GRASP_WAS_FLYING, player.getAbilities().flying);
        }
        data.putUUID(GRASP_OWNER, caster.getUUID());
        data.putBoolean(GRASP_HARD, hard);
        // The root, silence and teleport lock share one deadline. renewGraspRoot keeps the current
        // anchor while the root is still running.
        renewGraspRoot(target, until);
        data.putLong(SILENCE_UNTIL, until);
        data.putLong(NO_TELEPORT_UNTIL, until);
        ACTIVE_GRASPS.computeIfAbsent(caster.getUUID(), ignored -> new HashSet<>()).add(target.getUUID());
        // A hard grasp spawns or rebinds a tentacle and grounds a flying player. A soft grasp
        // sends any existing tentacle into release.
        if (hard) {
            ensureGraspTentacle(caster, target);
        } else {
            releaseGraspTentacle(target);
        }
        if (hard && target instanceof ServerPlayer player) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    /**
     * Only the recorded owner can extend the grasp. The new deadline is now + max(2, ticks), so a
     * request of 0 or 1 still yields 2 ticks. renewGraspRoot overwrites the deadline, so this can
     * shorten as well as extend it.
     */
    public static void refreshGrasp(LivingEntity caster, LivingEntity target, int ticks, boolean hard) {
        if (caster == null || target == null || !target.isAlive()) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        if (!data.hasUUID(GRASP_OWNER) || !data.getUUID(GRASP_OWNER).equals(caster.getUUID())) {
            return;
        }
        long until = gameTime(caster) + Math.max(2, ticks);
        renewGraspRoot(target, until);
        data.putLong(SILENCE_UNTIL, until);
        data.putLong(NO_TELEPORT_UNTIL, until);
        data.putBoolean(GRASP_HARD, hard);
        ACTIVE_GRASPS.computeIfAbsent(caster.getUUID(), ignored -> new HashSet<>()).add(target.getUUID());
        if (hard) {
            ensureGraspTentacle(caster, target);
        } else {
            releaseGraspTentacle(target);
        }
        if (hard && target instanceof ServerPlayer player) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    /**
     * With a null caster, the grasp is released whatever its owner. Otherwise only the recorded
     * owner can release it. The owner id is read before its tag is removed, so untrackGrasp can
     * still find the owner's set.
     */
    public static void releaseGrasp(LivingEntity caster, LivingEntity target) {
        if (target == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        if (!data.hasUUID(GRASP_OWNER) || (caster != null && !data.getUUID(GRASP_OWNER).equals(caster.getUUID()))) {
            return;
        }
        UUID ownerId = data.getUUID(GRASP_OWNER);
        data.remove(GRASP_OWNER);
        data.remove(GRASP_HARD);
        releaseGraspTentacle(target);
        clearRoot(target);
        data.remove(SILENCE_UNTIL);
        data.remove(NO_TELEPORT_UNTIL);
        restoreGraspFlight(target, data);
        untrackGrasp(ownerId, target.getUUID());
    }

    /**
     * The owner's set is taken out of the map first, so the untrackGrasp inside each releaseGrasp
     * finds nothing to edit. Targets not loaded in any level keep their tags until
     * tickLockedEntity sees their root expire.
     */
    public static void releaseGraspsOwnedBy(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        UUID ownerId = caster.getUUID();
        Set<UUID> targets = ACTIVE_GRASPS.remove(ownerId);
        if (targets == null || targets.isEmpty()) {
            return;
        }
        MinecraftServer server = caster.getServer();
        for (UUID targetId : new HashSet<>(targets)) {
            Entity entity = findEntity(server, targetId);
            if (entity instanceof LivingEntity living) {
                releaseGrasp(caster, living);
            }
        }
    }

    /**
     * Locks the target for 1800 ticks (90 seconds): rooted, silenced and unable to heal. root
     * keeps any longer existing root. The jail is built with zero damage and at least 500 health.
     * Any failure while building or spawning the jail is swallowed, and the method still returns
     * true.
     */
    public static boolean useMarianaPrison(ServerPlayer caster, LivingEntity target) {
        if (caster == null || target == null || !(caster.level() instanceof ServerLevel level)) {
            return false;
        }

        long until = gameTime(caster) + 20L * 90L;
        root(target, until);
        target.getPersistentData().putLong(SILENCE_UNTIL, until);
        target.getPersistentData().putLong(NO_HEAL_UNTIL, until);

        try {
            WaterJailEntity jail = new WaterJailEntity(level, caster);
            jail.setPos(target.getX(), target.getY(), target.getZ());
            jail.setSize(Math.max(2.5F, target.getBbWidth() * 2.2F));
            jail.setHeight(Math.max(3.0F, target.getBbHeight() + 1.5F));
            jail.setHealth(Math.max(500.0F, target.getMaxHealth() * 10.0F));
            jail.setDamage(0.0F);
            jail.setSecondaryDamage(0.0F);
            jail.setTickEachHit(20);
            jail.setLife((int) (20L * 90L));
            jail.getPersistentData().putBoolean(PRISON_JAIL, true);
            level.addFreshEntity(jail);
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Each call extends the root, silence and teleport lock to four ticks past now. The caller
     * must repeat it every tick to keep the target held. Pressure is recorded with the doubled
     * rate.
     */
    public static void applyMarianaDescentTick(ServerPlayer caster, LivingEntity target, boolean mastered, long now) {
        if (caster == null || target == null || target == caster || isFriendly(caster, target)) {
            return;
        }
        root(target, now + 4L);
        target.getPersistentData().putLong(SILENCE_UNTIL, now + 4L);
        target.getPersistentData().putLong(NO_TELEPORT_UNTIL, now + 4L);
        markPressureSeen(caster, target, mastered, true);
    }

    /**
     * The box reaches max(16, radius) up and down, but the hit test is a horizontal circle of the
     * given radius. Targets inside take 300 or, with mastery, 600 health through
     * unblockableWaterDamage.
     */
    public static void collapseMarianaDescent(ServerPlayer caster, Vec3 center, double radius, boolean mastered) {
        if (caster == null || center == null) {
            return;
        }
        AABB area = new AABB(center, center).inflate(radius, Math.max(16.0D, radius), radius);
        for (LivingEntity target : caster.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != caster && e.isAlive() && !isFriendly(caster, e))) {
            if (horizontalDistanceSqr(target.position(), center) > radius * radius) {
                continue;
            }
            unblockableWaterDamage(caster, target, mastered ? 600.0F : 300.0F);
        }
    }

    /**
     * Works only on ticks where the game time is a multiple of 20. Non-friendly living entities
     * within a 25-block sphere are marked. While Mariana Descent is active, they gain two stacks
     * per gain instead of one.
     */
    public static void tickHadalDomain(ServerPlayer caster, boolean mastered) {
        if (caster == null || caster.level().isClientSide()) {
            return;
        }
        long now = gameTime(caster);
        if (now % 20L != 0L) {
            return;
        }
        boolean descent = DomainManager.isDomainActive(caster, DomainManager.DomainType.MARIANA_DESCENT);
        double radius = 25.0D;
        for (LivingEntity target : caster.level().getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(radius),
                e -> e != caster && e.isAlive() && !isFriendly(caster, e))) {
            if (caster.distanceToSqr(target) > radius * radius) {
                continue;
            }
            markPressureSeen(caster, target, mastered, descent);
        }
    }

    /**
     * Refreshes ownership, the seen time and mastery on every call. Stacks are added only when 40
     * or more ticks have passed since the last gain. At the 20-tick cadence of tickHadalDomain,
     * that is one gain every other pulse. A stored gain time of 0 counts as never.
     */
    private static void markPressureSeen(ServerPlayer caster, LivingEntity target, boolean mastered, boolean doubled) {
        long now = gameTime(caster);
        CompoundTag data = target.getPersistentData();
        data.putUUID(PRESSURE_OWNER, caster.getUUID());
        data.putLong(PRESSURE_LAST_SEEN, now);
        data.putBoolean(PRESSURE_MASTERY, mastered);
        long lastGain = data.getLong(PRESSURE_LAST_GAIN);
        if (lastGain == 0L || now - lastGain >= 40L) {
            addPressure(caster, target, doubled ? 2 : 1, mastered);
            data.putLong(PRESSURE_LAST_GAIN, now);
        }
    }

    /**
     * Clamps whatever is stored into 0..10. A missing tag reads as 0.
     */
    public static int pressure(LivingEntity target) {
        return target == null ? 0 : Math.max(0, Math.min(10, target.getPersistentData().getInt(PRESSURE)));
    }

    /**
     * Caps the total at 10. The seen time is refreshed but the gain time is not, so a direct add
     * does not delay the next markPressureSeen gain. The modifiers are rebuilt right away.
     */
    public static void addPressure(LivingEntity caster, LivingEntity target, int amount, boolean mastered) {
        if (target == null || amount <= 0) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        if (caster != null) {
            data.putUUID(PRESSURE_OWNER, caster.getUUID());
        }
        data.putInt(PRESSURE, Math.min(10, pressure(target) + amount));
        data.putBoolean(PRESSURE_MASTERY, mastered);
        data.putLong(PRESSURE_LAST_SEEN, gameTime(target));
        applyPressureModifiers(target);
    }

    /**
     * Each stack adds 5% (10% when mastered) to slows and to the magic cost. Five mastered stacks
     * give 0.5: movement and attack speed become 50% and the magic cost is 150%, since
     * ADD_MULTIPLIED_TOTAL scales the final value by 1 + amount. With at most 10 stacks, the 1.0
     * slow cap is only reached at the mastered maximum.
     */
    private static void applyPressureModifiers(LivingEntity target) {
        int stacks = pressure(target);
        boolean mastered = target.getPersistentData().getBoolean(PRESSURE_MASTERY);
        double perStack = mastered ? 0.10D : 0.05D;
        replaceModifier(target.getAttribute(Attributes.MOVEMENT_SPEED), PRESSURE_SPEED, -Math.min(1.0D, perStack * stacks));
        replaceModifier(target.getAttribute(Attributes.ATTACK_SPEED), PRESSURE_ATTACK_SPEED, -Math.min(1.0D, perStack * stacks));
        replaceModifier(target.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER), PRESSURE_MAGIC_COST, perStack * stacks);
    }

    /**
     * Removal always happens first. An amount within 1e-6 of zero adds nothing, which is how
     * callers clear a modifier. The modifiers are transient, so callers such as tickPressureFade
     * re-apply them.
     */
    private static void replaceModifier(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) {
            return;
        }
        attribute.removeModifier(id);
        if (Math.abs(amount) > 1.0E-6D) {
            attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Removes every pressure tag and zeroes all three pressure modifiers.
     */
    private static void clearPressure(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        data.remove(PRESSURE);
        data.remove(PRESSURE_OWNER);
        data.remove(PRESSURE_LAST_SEEN);
        data.remove(PRESSURE_LAST_GAIN);
        data.remove(PRESSURE_MASTERY);
        replaceModifier(target.getAttribute(Attributes.MOVEMENT_SPEED), PRESSURE_SPEED, 0.0D);
        replaceModifier(target.getAttribute(Attributes.ATTACK_SPEED), PRESSURE_ATTACK_SPEED, 0.0D);
        replaceModifier(target.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER), PRESSURE_MAGIC_COST, 0.0D);
    }

    /**
     * Each player, then each living entity in a 128-block box around every player, is processed
     * once per call; the seen set prevents a second pass where boxes overlap. Entities away from
     * all players are not processed, but their deadlines are absolute and lapse anyway. Floods
     * advance after all entities.
     */
    public static void tickTrackedEntities(MinecraftServer server) {
        if (server == null || server.overworld() == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            tickLockedEntity(player, now);
            tickPressureFade(player, now);
            // Backstop for the discount armed by the activate and toggle listeners: it is removed
            // on the first tick after its expiry tick.
            Long discountUntil = REGEN_COST_UNTIL.get(player.getUUID());
            if (discountUntil != null && now > discountUntil) {
                clearRegenerationSkillDiscount(player);
                REGEN_COST_UNTIL.remove(player.getUUID());
            }
            seen.add(player.getUUID());
            for (LivingEntity living : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(128.0D),
                    LivingEntity::isAlive)) {
                if (!seen.add(living.getUUID())) {
                    continue;
                }
                tickLockedEntity(living, now);
                tickPressureFade(living, now);
            }
        }
        tickCrushDepth(server, now);
    }

    /**
     * Frees everything the player owns: grasps, redirection and discount bookkeeping, and its
     * flood. Dropping the flood can restore the dimension's weather if no other flood remains
     * there.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUUID();
        releaseGraspsOwnedBy(player);
        REDIRECTING.remove(playerId);
        REGEN_COST_UNTIL.remove(playerId);
        clearRegenerationSkillDiscount(player);
        CrushDepthState cast = CRUSH_DEPTH.remove(playerId);
        MinecraftServer server = player.getServer();
        if (cast != null && server != null) {
            ServerLevel level = server.getLevel(cast.dimension);
            if (level != null) {
                restoreCrushWeatherIfFinished(level);
            }
        }
    }

    /**
     * For each dimension with saved weather, its floods are dropped first, so
     * restoreCrushWeatherIfFinished sees none left and restores the saved weather. Then all static
     * state is cleared.
     */
    public static void shutdown(MinecraftServer server) {
        if (server != null) {
            for (ResourceKey<Level> dimension : new ArrayList<>(CRUSH_WEATHER_BASELINE.keySet())) {
                ServerLevel level = server.getLevel(dimension);
                if (level != null) {
                    CRUSH_DEPTH.entrySet().removeIf(entry -> entry.getValue().dimension.equals(dimension));
                    restoreCrushWeatherIfFinished(level);
                }
            }
        }
        REDIRECTING.clear();
        CRUSH_DEPTH.clear();
        CRUSH_WEATHER_BASELINE.clear();
        REGEN_COST_UNTIL.clear();
        ACTIVE_GRASPS.clear();
    }

    /**
     * Stillness is enforced first. While rooted, the entity is snapped to its anchor every tick
     * with motion and fall distance reset. A hard grasp also keeps a player's flight off. When the
     * root runs out, the root, grasp, tentacle and saved flight state are all cleared together.
     */
    private static void tickLockedEntity(LivingEntity entity, long now) {
        CompoundTag data = entity.getPersistentData();
        enforceAbsoluteStill(entity);
        long rootUntil = data.getLong(ROOT_UNTIL);
        if (rootUntil > now) {
            String dim = data.getString(ROOT_DIM);
            if (dim.equals(entity.level().dimension().location().toString())) {
                entity.teleportTo(data.getDouble(ROOT_X), data.getDouble(ROOT_Y), data.getDouble(ROOT_Z));
                entity.setDeltaMovement(Vec3.ZERO);
                entity.fallDistance = 0.0F;
            }
            if (data.getBoolean(GRASP_HARD) && entity instanceof ServerPlayer player && player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        } else if (rootUntil != 0L) {
            UUID graspOwner = data.hasUUID(GRASP_OWNER) ? data.getUUID(GRASP_OWNER) : null;
            releaseGraspTentacle(entity);
            clearRoot(entity);
            data.remove(GRASP_OWNER);
            data.remove(GRASP_HARD);
            restoreGraspFlight(entity, data);
            if (graspOwner != null) {
                untrackGrasp(graspOwner, entity.getUUID());
            }
        }

        // The teleport lock allows walking, because the remembered position is updated each tick.
        // A move of more than 8 blocks within one tick is undone, except while rooted, since the
        // root already pins the entity. A player who changes dimension is sent back to the
        // remembered spot. Other entities in another dimension are left where they are.
        long teleportUntil = data.getLong(NO_TELEPORT_UNTIL);
        String currentDim = entity.level().dimension().location().toString();
        if (teleportUntil > now) {
            if (!data.contains(LAST_DIM)) {
                rememberPosition(entity);
            } else if (data.getString(LAST_DIM).equals(currentDim)) {
                Vec3 previous = new Vec3(data.getDouble(LAST_X), data.getDouble(LAST_Y), data.getDouble(LAST_Z));
                if (entity.position().distanceToSqr(previous) > 8.0D * 8.0D && rootUntil <= now) {
                    entity.teleportTo(previous.x, previous.y, previous.z);
                    entity.setDeltaMovement(Vec3.ZERO);
                } else {
                    rememberPosition(entity);
                }
            } else if (entity instanceof ServerPlayer player && player.getServer() != null) {
                try {
                    ResourceLocation oldDimension = ResourceLocation.parse(data.getString(LAST_DIM));
                    ServerLevel destination = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, oldDimension));
                    if (destination != null) {
                        player.teleportTo(destination, data.getDouble(LAST_X), data.getDouble(LAST_Y), data.getDouble(LAST_Z),
                                player.getYRot(), player.getXRot());
                        player.setDeltaMovement(Vec3.ZERO);
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            // Also runs when no lock was ever set. The removals then do nothing.
            data.remove(NO_TELEPORT_UNTIL);
            data.remove(LAST_X);
            data.remove(LAST_Y);
            data.remove(LAST_Z);
            data.remove(LAST_DIM);
        }
    }

    /**
     * True only for a running hard grasp owned by ownerId. A grasp whose root deadline has passed
     * no longer counts, even before tickLockedEntity cleans it up.
     */
    static boolean isHardGraspedBy(LivingEntity target, UUID ownerId) {
        if (target == null || ownerId == null) {
            return false;
        }
        CompoundTag data = target.getPersistentData();
        return data.getBoolean(GRASP_HARD)
                && data.hasUUID(GRASP_OWNER)
                && ownerId.equals(data.getUUID(GRASP_OWNER))
                && data.getLong(ROOT_UNTIL) > gameTime(target);
    }

    /**
     * A live tentacle is reused. It is rebound when it belongs to another caster–target pair or
     * has begun releasing. A stale id is dropped and a new tentacle spawned. The id is stored only
     * if addFreshEntity accepted the entity.
     */
    private static void ensureGraspTentacle(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        if (data.hasUUID(GRASP_TENTACLE)) {
            Entity existing = level.getEntity(data.getUUID(GRASP_TENTACLE));
            if (existing instanceof AbyssalTentacleEntity tentacle && !tentacle.isRemoved()) {
                if (!tentacle.belongsTo(caster, target) || tentacle.isReleasing()) {
                    tentacle.bind(caster, target);
                }
                return;
            }
            data.remove(GRASP_TENTACLE);
        }

        AbyssalTentacleEntity tentacle = ModEntities.ABYSSAL_TENTACLE.get().create(level);
        if (tentacle == null) {
            return;
        }
        tentacle.bind(caster, target);
        if (level.addFreshEntity(tentacle)) {
            data.putUUID(GRASP_TENTACLE, tentacle.getUUID());
        }
    }

    /**
     * Starts the release animation when the tentacle is found in the target's level. The tag is
     * removed even if it is not found, so a stale id cannot linger.
     */
    private static void releaseGraspTentacle(LivingEntity target) {
        if (target == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        if (!data.hasUUID(GRASP_TENTACLE)) {
            return;
        }
        if (target.level() instanceof ServerLevel level) {
            Entity existing = level.getEntity(data.getUUID(GRASP_TENTACLE));
            if (existing instanceof AbyssalTentacleEntity tentacle) {
                tentacle.beginRelease();
            }
        }
        data.remove(GRASP_TENTACLE);
    }

    /**
     * While the entity was seen within 40 ticks, the modifiers are only re-applied. After that,
     * one stack is lost per 40 ticks. For example, 3 stacks last seen and gained at tick 100 drop
     * to 2 at tick 141, to 1 at 181, and are fully cleared at 221.
     */
    private static void tickPressureFade(LivingEntity entity, long now) {
        CompoundTag data = entity.getPersistentData();
        int stacks = pressure(entity);
        if (stacks <= 0) {
            return;
        }
        long seen = data.getLong(PRESSURE_LAST_SEEN);
        long lastGain = data.getLong(PRESSURE_LAST_GAIN);
        if (now - seen <= 40L) {
            applyPressureModifiers(entity);
            return;
        }
        if (lastGain == 0L || now - lastGain >= 40L) {
            stacks--;
            data.putLong(PRESSURE_LAST_GAIN, now);
            if (stacks <= 0) {
                clearPressure(entity);
            } else {
                data.putInt(PRESSURE, stacks);
                applyPressureModifiers(entity);
            }
        }
    }

    private static void rememberPosition(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.putDouble(LAST_X, entity.getX());
        data.putDouble(LAST_Y, entity.getY());
        data.putDouble(LAST_Z, entity.getZ());
        data.putString(LAST_DIM, entity.level().dimension().location().toString());
    }

    /**
     * Checks run in order and the first match wins: suffocation immunity for either ocean skill,
     * no damage dealt by any hard-grasped entity, immunity while absolutely still, and then burden
     * redirection. Returns true when the event was cancelled here.
     */
    public static boolean handleIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.level().isClientSide()) {
            return false;
        }
        String damageId = event.getSource().getMsgId();
        if (oceanAuthorityTier(victim) > 0
                && damageId != null
                && (damageId.equalsIgnoreCase("inWall") || damageId.toLowerCase(Locale.ROOT).contains("suffocat"))) {
            event.setCanceled(true);
            return true;
        }
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker.getPersistentData().getBoolean(GRASP_HARD)
                && attacker.getPersistentData().hasUUID(GRASP_OWNER)
                && attacker.getPersistentData().getLong(ROOT_UNTIL) > gameTime(attacker)) {
            event.setCanceled(true);
            return true;
        }
        if (isAbsoluteStill(victim)) {
            event.setCanceled(true);
            return true;
        }
        CompoundTag data = victim.getPersistentData();
        // Redirection needs a back-link on the victim and an owner not already absorbing
        // redirected damage. An online owner that no longer qualifies loses the back-link, so
        // later hits skip this lookup.
        if (!data.hasUUID(BURDEN_OWNER) || REDIRECTING.contains(victim.getUUID())) {
            return false;
        }
        MinecraftServer server = victim.getServer();
        if (server == null) {
            return false;
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(data.getUUID(BURDEN_OWNER));
        if (owner == null || !owner.isAlive()) {
            return false;
        }
        if (owner == victim || !isValidBurdenOwner(owner, victim)) {
            data.remove(BURDEN_OWNER);
            return false;
        }
        // The original source and amount are passed to the owner. The finally block removes the
        // guard even if hurt throws, so the owner can take redirected damage again later.
        REDIRECTING.add(owner.getUUID());
        try {
            event.setCanceled(true);
            owner.hurt(event.getSource(), event.getAmount());
        } finally {
            REDIRECTING.remove(owner.getUUID());
        }
        return true;
    }

    /**
     * Cancels any heal while the no-heal deadline from useMarianaPrison is pending.
     */
    public static void handleHeal(LivingHealEvent event) {
        if (event.getEntity().getPersistentData().getLong(NO_HEAL_UNTIL) > gameTime(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Each non-friendly death rewards every player in the same level within 25 blocks who has the
     * Hadal skill. The reward is 15% of max health, 20% of max magicules, and removal of one
     * harmful effect. The dead entity itself is excluded.
     */
    public static void handleDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        MinecraftServer server = dead.getServer();
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() != dead.level() || player == dead || player.distanceToSqr(dead) > 25.0D * 25.0D) {
                continue;
            }
            ManasSkillInstance hadal = hadal(player);
            if (hadal != null && !isFriendly(player, dead)) {
                player.heal((float) (player.getMaxHealth() * 0.15D));
                restoreMagicules(player, 0.20D);
                removeOneNegativeEffect(player);
            }
        }
    }

    /**
     * Iterates over a copy because removeEffect changes the active effect map. Only the first
     * non-beneficial effect in iteration order is removed.
     */
    private static void removeOneNegativeEffect(LivingEntity entity) {
        for (MobEffectInstance effect : new ArrayList<>(entity.getActiveEffects())) {
            if (!effect.getEffect().value().isBeneficial()) {
                entity.removeEffect(effect.getEffect());
                return;
            }
        }
    }

    /**
     * Rejects self, duplicates and a full list. The list is written back so a newly created list
     * is stored. Any earlier BURDEN_OWNER on the target is overwritten; another owner's list is
     * not edited here.
     */
    public static boolean addSubordinate(ServerPlayer owner, LivingEntity target, int max) {
        if (owner == null || target == null || target == owner) {
            return false;
        }
        ListTag list = owner.getPersistentData().getList(BURDEN_LIST, 10);
        for (int i = 0; i < list.size(); i++) {
            if (list.getCompound(i).hasUUID("UUID") && list.getCompound(i).getUUID("UUID").equals(target.getUUID())) {
                return false;
            }
        }
        if (list.size() >= max) {
            return false;
        }
        CompoundTag entry = new CompoundTag();
        entry.putUUID("UUID", target.getUUID());
        entry.putString("Name", target.getName().getString());
        list.add(entry);
        owner.getPersistentData().put(BURDEN_LIST, list);
        target.getPersistentData().putUUID(BURDEN_OWNER, owner.getUUID());
        return true;
    }

    /**
     * Walks backwards so removals do not shift unvisited indices, and removes every matching
     * entry. The back-link is cleared only when the target is loaded and still points at this
     * owner. Returns whether the list changed.
     */
    public static boolean removeSubordinate(ServerPlayer owner, UUID targetId) {
        if (owner == null || targetId == null) {
            return false;
        }
        ListTag list = owner.getPersistentData().getList(BURDEN_LIST, 10);
        boolean changed = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("UUID") && entry.getUUID("UUID").equals(targetId)) {
                list.remove(i);
                changed = true;
            }
        }
        owner.getPersistentData().put(BURDEN_LIST, list);
        Entity target = findEntity(owner.getServer(), targetId);
        if (target instanceof LivingEntity living && living.getPersistentData().hasUUID(BURDEN_OWNER)
                && living.getPersistentData().getUUID(BURDEN_OWNER).equals(owner.getUUID())) {
            living.getPersistentData().remove(BURDEN_OWNER);
        }
        return changed;
    }

    public static List<SubordinateEntry> subordinates(ServerPlayer owner) {
        ArrayList<SubordinateEntry> out = new ArrayList<>();
        if (owner == null) {
            return out;
        }
        ListTag list = owner.getPersistentData().getList(BURDEN_LIST, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("UUID")) {
                out.add(new SubordinateEntry(entry.getUUID("UUID"), entry.getString("Name")));
            }
        }
        return out;
    }

    /**
     * Only the first 15 (Hadal) or 8 (Ocean Memory) list entries count. An Ocean Memory owner
     * whose target sits at position 9 of 10 gets no redirection. An owner with neither skill never
     * qualifies.
     */
    private static boolean isValidBurdenOwner(ServerPlayer owner, LivingEntity target) {
        int max = hadal(owner) != null ? 15 : oceanMemory(owner) != null ? 8 : 0;
        if (max <= 0) {
            return false;
        }
        int count = 0;
        for (SubordinateEntry entry : subordinates(owner)) {
            if (count++ >= max) {
                break;
            }
            if (entry.id.equals(target.getUUID())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSubordinate(ServerPlayer owner, LivingEntity target) {
        return owner != null && isSubordinate(owner.getUUID(), target);
    }

    public static boolean isSubordinate(UUID ownerId, LivingEntity target) {
        if (ownerId == null || target == null) {
            return false;
        }
        CompoundTag data = target.getPersistentData();
        return data.hasUUID(BURDEN_OWNER) && ownerId.equals(data.getUUID(BURDEN_OWNER));
    }

    /**
     * Friendly means the caster itself, allied in either direction, or a subordinate whose
     * back-link names the caster.
     */
    public static boolean isFriendly(ServerPlayer caster, LivingEntity target) {
        return target == caster || caster.isAlliedTo(target) || target.isAlliedTo(caster) || isSubordinate(caster, target);
    }

    /**
     * Stores the anchor and deadline, then enforces at once so the entity is snapped on the same
     * tick.
     */
    public static void setAbsoluteStill(LivingEntity entity, long until, Vec3 position) {
        if (entity == null) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        data.putLong(ABSOLUTE_STILL_UNTIL, until);
        data.putDouble(ABSOLUTE_STILL_X, position.x);
        data.putDouble(ABSOLUTE_STILL_Y, position.y);
        data.putDouble(ABSOLUTE_STILL_Z, position.z);
        data.putString(ABSOLUTE_STILL_DIM, entity.level().dimension().location().toString());
        enforceAbsoluteStill(entity);
    }

    /**
     * Keeps the existing anchor and only moves the deadline. Without a stored dimension, it starts
     * a new stillness at the current position.
     */
    public static void refreshAbsoluteStill(LivingEntity entity, long until) {
        if (entity == null) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(ABSOLUTE_STILL_DIM)) {
            setAbsoluteStill(entity, until, entity.position());
            return;
        }
        data.putLong(ABSOLUTE_STILL_UNTIL, until);
    }

    public static void clearAbsoluteStill(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        data.remove(ABSOLUTE_STILL_UNTIL);
        data.remove(ABSOLUTE_STILL_X);
        data.remove(ABSOLUTE_STILL_Y);
        data.remove(ABSOLUTE_STILL_Z);
        data.remove(ABSOLUTE_STILL_DIM);
    }

    public static boolean isAbsoluteStill(LivingEntity entity) {
        return entity != null && entity.getPersistentData().getLong(ABSOLUTE_STILL_UNTIL) > gameTime(entity);
    }

    /**
     * Dismounts the entity first, since a teleport would not hold it while riding. Players in
     * another dimension are sent to the anchor's dimension, and a dimension id that fails to parse
     * is ignored. Other entities, or an anchor with a blank dimension, are moved within their
     * current level.
     */
    public static void enforceAbsoluteStill(LivingEntity entity) {
        if (!isAbsoluteStill(entity)) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        double x = data.getDouble(ABSOLUTE_STILL_X);
        double y = data.getDouble(ABSOLUTE_STILL_Y);
        double z = data.getDouble(ABSOLUTE_STILL_Z);
        String anchorDimension = data.getString(ABSOLUTE_STILL_DIM);
        if (entity.isPassenger()) {
            entity.stopRiding();
        }
        if (entity instanceof ServerPlayer player && player.getServer() != null && !anchorDimension.isBlank()
                && !anchorDimension.equals(player.level().dimension().location().toString())) {
            try {
                ResourceLocation id = ResourceLocation.parse(anchorDimension);
                ServerLevel destination = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
                if (destination != null) {
                    player.teleportTo(destination, x, y, z, player.getYRot(), player.getXRot());
                }
            } catch (RuntimeException ignored) {
            }
        } else {
            entity.teleportTo(x, y, z);
        }
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
    }

    /**
     * Fills the body with falling water and bubbles, then draws three rings of eight splashes at
     * 18%, 50% and 82% of height. The points are 45° apart and rotate 0.31 rad per tick, and each
     * ring is offset by 0.22 rad.
     */
    public static void spawnAbsoluteStillnessParticles(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        double height = Math.max(0.80D, player.getBbHeight());
        double width = Math.max(0.35D, player.getBbWidth());

        level.sendParticles(ParticleTypes.FALLING_WATER,
                player.getX(), player.getY() + height * 0.50D, player.getZ(),
                42, width * 0.62D, height * 0.48D, width * 0.62D, 0.0D);
        level.sendParticles(ParticleTypes.BUBBLE,
                player.getX(), player.getY() + height * 0.50D, player.getZ(),
                24, width * 0.58D, height * 0.48D, width * 0.58D, 0.010D);

        double phase = player.tickCount * 0.31D;
        for (int ring = 0; ring < 3; ring++) {
            double y = player.getY() + height * (0.18D + ring * 0.32D);
            for (int point = 0; point < 8; point++) {
                double angle = phase + point * Math.PI / 4.0D + ring * 0.22D;
                level.sendParticles(ParticleTypes.SPLASH,
                        player.getX() + Math.cos(angle) * width * 0.62D, y,
                        player.getZ() + Math.sin(angle) * width * 0.62D,
                        1, 0.025D, 0.060D, 0.025D, 0.0D);
            }
        }
    }

    /**
     * The Hadal tier is used when the hadal flag is set or the entity has tier 2. Magicule
     * regeneration rises by 100% or 50%. In water, swim speed is multiplied by 4 or 2.5, and out
     * of water the modifier is removed. Stillness is enforced at the end.
     */
    public static void applyResidualPassive(LivingEntity entity, boolean hadal) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        int tier = oceanAuthorityTier(entity);
        boolean effectiveHadal = hadal || tier >= 2;
        replaceModifier(entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER),
                OCEAN_MAGIC_REGEN, effectiveHadal ? 1.0D : 0.5D);
        replaceModifier(entity.getAttribute(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER),
                OCEAN_SWIM_SPEED, entity.isInWaterOrBubble() ? (effectiveHadal ? 3.0D : 1.5D) : 0.0D);

        // Every 20 ticks of the entity's own tick count, air is refilled and one heal is given,
        // guarded by game time. The Hadal tier heals 20% of missing health, so 20 of 40 health
        // heals 4. Otherwise a flat 8 is healed.
        if (entity.tickCount % 20 == 0) {
            entity.setAirSupply(entity.getMaxAirSupply());
            long now = gameTime(entity);
            CompoundTag data = entity.getPersistentData();
            if (data.getLong(RESIDUAL_HEAL_TICK) != now) {
                data.putLong(RESIDUAL_HEAL_TICK, now);
                if (effectiveHadal) {
                    float missing = Math.max(0.0F, entity.getMaxHealth() - entity.getHealth());
                    if (missing > 0.0F) {
                        entity.heal(missing * 0.20F);
                    }
                } else {
                    entity.heal(8.0F);
                }
            }
        }
        enforceAbsoluteStill(entity);
    }

    /**
     * Undoes applyResidualPassive's modifiers and the regeneration discount, and forgets the heal
     * tick.
     */
    public static void clearResidualPassive(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        replaceModifier(entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), OCEAN_MAGIC_REGEN, 0.0D);
        replaceModifier(entity.getAttribute(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER), OCEAN_SWIM_SPEED, 0.0D);
        clearRegenerationSkillDiscount(entity);
        entity.getPersistentData().remove(RESIDUAL_HEAL_TICK);
    }

    /**
     * True only for server players holding the Hadal skill.
     */
    public static boolean hasHadal(LivingEntity entity) {
        return oceanAuthorityTier(entity) >= 2;
    }

    /** 2 for players with Hadal, 1 for players with Ocean Memory, 0 otherwise. */
    private static int oceanAuthorityTier(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return 0;
        }
        if (hadal(player) != null) {
            return 2;
        }
        return oceanMemory(player) != null ? 1 : 0;
    }

    /**
     * Matches only by path, so a skill with one of these paths in any namespace counts.
     */
    private static boolean isRegenerationSkill(ManasSkillInstance instance) {
        if (instance == null || instance.getSkillId() == null) {
            return false;
        }
        String path = instance.getSkillId().getPath();
        return path.equals("self_regeneration") || path.equals("ultraspeed_regeneration") || path.equals("infinite_regeneration");
    }

    /**
     * Adds -50% (Hadal) or -25% (Ocean Memory) to the magic cost multiplier under its own id. It
     * stacks with any pressure cost modifier on the same attribute.
     */
    private static void applyRegenerationSkillDiscount(LivingEntity entity) {
        int tier = oceanAuthorityTier(entity);
        if (tier <= 0) {
            return;
        }
        replaceModifier(entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER),
                REGENERATION_SKILL_COST, tier >= 2 ? -0.50D : -0.25D);
    }

    private static void clearRegenerationSkillDiscount(LivingEntity entity) {
        replaceModifier(entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER), REGENERATION_SKILL_COST, 0.0D);
    }

    /** Shortens a harmful effect by the given fraction; beneficial effects are returned unchanged. */
    public static MobEffectInstance shortenDebuff(MobEffectInstance incoming, double reduction) {
        if (incoming == null || incoming.getEffect().value().isBeneficial()) {
            return incoming;
        }
        double scale = Math.max(0.0D, 1.0D - reduction);
        return new MobEffectInstance(incoming.getEffect(),
                Math.max(1, (int) Math.round(incoming.getDuration() * scale)),
                incoming.getAmplifier(),
                incoming.isAmbient(),
                incoming.isVisible(),
                incoming.showIcon());
    }

    /**
     * Radius is 30, or 100 with mastery. The weather before the first flood in this dimension is
     * saved, then rain without thunder is set for 400 ticks. The flood is centred on the caster's
     * position at cast time and replaces any earlier flood by this caster.
     */
    public static void startCrushDepth(ManasSkillInstance instance, ServerPlayer caster, boolean mastered) {
        if (caster == null || instance == null || !(caster.level() instanceof ServerLevel level)) {
            return;
        }
        long now = gameTime(caster);
        double radius = mastered ? 100.0D : 30.0D;
        CRUSH_WEATHER_BASELINE.computeIfAbsent(level.dimension(),
                ignored -> new WeatherBaseline(level.isRaining(), level.isThundering()));
        level.setWeatherParameters(0, 400, true, false);
        CRUSH_DEPTH.put(caster.getUUID(), new CrushDepthState(caster.getUUID(), caster.level().dimension(),
                caster.position(), radius, now, mastered));
        level.sendParticles(ParticleTypes.BUBBLE, caster.getX(), caster.getY() + 0.2D, caster.getZ(), 40, 0.8D, 0.25D, 0.8D, 0.04D);
    }

    /**
     * Every flood is ended when its caster is offline, dead, or its dimension is gone. Iterating
     * over a copy allows removal during the loop. Particles are sent on even elapsed ticks. A
     * flood is dropped once more than 180 ticks have passed.
     */
    private static void tickCrushDepth(MinecraftServer server, long now) {
        // Phases: bubble prelude around the caster, expansion of the flooded radius,
        // impact at the end of expansion, then the water drains away.
        final long bubblePrelude = 10L;
        final long expansionEnd = 100L;
        final long drainEnd = 180L;
        for (CrushDepthState state : new ArrayList<>(CRUSH_DEPTH.values())) {
            ServerPlayer caster = server.getPlayerList().getPlayer(state.caster);
            ServerLevel level = server.getLevel(state.dimension);
            if (caster == null || level == null || !caster.isAlive()) {
                CRUSH_DEPTH.remove(state.caster);
                if (level != null) {
                    restoreCrushWeatherIfFinished(level);
                }
                continue;
            }
            long elapsed = now - state.started;
            if (elapsed < 0L) {
                continue;
            }
            if (elapsed % 2L == 0L) {
                spawnCrushParticles(level, state, elapsed, bubblePrelude, expansionEnd, drainEnd);
            }
            if (elapsed >= bubblePrelude && elapsed <= expansionEnd) {
                // Only entities currently caught inside the advancing radius are trapped.
                // Someone who leaves the range before the water reaches them escapes entirely.
                captureCrushVictims(caster, level, state, elapsed, bubblePrelude, expansionEnd);
            }
            if (elapsed >= expansionEnd && !state.damageApplied) {
                // Runs one capture as if exactly at the end of expansion, so targets at the full
                // radius are collected even if the exact tick was skipped. The flag ensures the
                // impact is applied only once.
                captureCrushVictims(caster, level, state, expansionEnd, bubblePrelude, expansionEnd);
                applyCrushDepthImpact(caster, level, state, now);
                state.damageApplied = true;
            }
            if (elapsed > drainEnd) {
                CRUSH_DEPTH.remove(state.caster);
                restoreCrushWeatherIfFinished(level);
            }
        }
    }

    /**
     * The radius grows linearly through expansion. With radius 30 at elapsed 55, (55 - 10) / 90 =
     * 0.5, giving an active radius of 15. A target 6 blocks out was reached at tick 28, and its
     * surface has risen (55 - 28) / 45 = 0.6 of 10 blocks. It is captured if its feet are within
     * 0.6 above that surface and its top is no lower than one block below the center.
     */
    private static void captureCrushVictims(ServerPlayer caster, ServerLevel level, CrushDepthState state, long elapsed,
                                            long bubblePrelude, long expansionEnd) {
        double expansion = Math.max(0.0D, Math.min(1.0D, (elapsed - bubblePrelude)
                / (double) Math.max(1L, expansionEnd - bubblePrelude)));
        double activeRadius = state.radius * expansion;
        if (activeRadius <= 0.05D) {
            return;
        }
        AABB area = new AABB(
                state.center.x - activeRadius, state.center.y - 2.0D, state.center.z - activeRadius,
                state.center.x + activeRadius, state.center.y + 12.0D, state.center.z + activeRadius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            if (target == caster || isFriendly(caster, target)) {
                continue;
            }
            double radial = Math.sqrt(horizontalDistanceSqr(target.position(), state.center));
            if (radial > activeRadius || radial > state.radius) {
                continue;
            }
            double arrival = bubblePrelude + (expansionEnd - bubblePrelude) * (radial / Math.max(0.001D, state.radius));
            if (elapsed + 0.001D < arrival) {
                continue;
            }
            // The local surface rises once the front has arrived; only targets
            // touching the water column are captured.
            double localRise = Math.max(0.0D, Math.min(1.0D, (elapsed - arrival) / 45.0D));
            double surfaceY = state.center.y + 10.0D * localRise;
            boolean intersectsWater = target.getY() <= surfaceY + 0.6D
                    && target.getY() + target.getBbHeight() >= state.center.y - 1.0D;
            if (!intersectsWater) {
                continue;
            }
            // Captured UUIDs are never removed from the set. The root lasts at least until two
            // ticks after expansion, so a victim cannot walk out before the impact.
            state.victims.add(target.getUUID());
            root(target, Math.max(gameTime(target) + 4L, state.started + expansionEnd + 2L));
            target.setDeltaMovement(Vec3.ZERO);
            level.sendParticles(ParticleTypes.BUBBLE, target.getX(), target.getY() + target.getBbHeight() * 0.5D,
                    target.getZ(), 8, Math.max(0.25D, target.getBbWidth() * 0.5D),
                    Math.max(0.30D, target.getBbHeight() * 0.4D), Math.max(0.25D, target.getBbWidth() * 0.5D), 0.02D);
        }
    }

    /**
     * Hits each captured victim that is still alive, in this level and not friendly, for 1000 or
     * 1500 magic damage. Survivors are rooted for 60/120 s, silenced for 90/180 s, teleport-locked
     * for 120/240 s, and given the full 10 pressure stacks.
     */
    private static void applyCrushDepthImpact(ServerPlayer caster, ServerLevel level, CrushDepthState state, long now) {
        int stunSeconds = state.mastered ? 120 : 60;
        int silenceSeconds = state.mastered ? 180 : 90;
        int teleportSeconds = state.mastered ? 240 : 120;
        float damage = state.mastered ? 1500.0F : 1000.0F;
        for (UUID victimId : List.copyOf(state.victims)) {
            Entity found = findEntity(level.getServer(), victimId);
            if (!(found instanceof LivingEntity target) || !target.isAlive() || target.level() != level
                    || target == caster || isFriendly(caster, target)) {
                continue;
            }
            target.hurt(TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, caster), damage);
            if (!target.isAlive()) {
                continue;
            }
            root(target, now + stunSeconds * 20L);
            target.getPersistentData().putLong(SILENCE_UNTIL, now + silenceSeconds * 20L);
            target.getPersistentData().putLong(NO_TELEPORT_UNTIL, now + teleportSeconds * 20L);
            addPressure(caster, target, 10, state.mastered);
            // Encase the survivor in harmless water for the stun duration.
            spawnCrushVictimWater(level, caster, target, stunSeconds * 20);
        }
    }

    /**
     * The water stays where it was spawned instead of following the caster, deals no damage, and
     * lasts at least 40 ticks. Two markers identify it and its victim. Any failure is swallowed.
     */
    private static void spawnCrushVictimWater(ServerLevel level, ServerPlayer caster, LivingEntity target, int lifeTicks) {
        try {
            WaterJailEntity jail = new WaterJailEntity(level, caster);
            jail.setPos(target.getX(), target.getY(), target.getZ());
            jail.setSize(Math.max(2.5F, target.getBbWidth() * 2.2F));
            jail.setHeight(Math.max(3.0F, target.getBbHeight() + 1.5F));
            jail.setHealth(Math.max(500.0F, target.getMaxHealth() * 10.0F));
            jail.setDamage(0.0F);
            jail.setSecondaryDamage(0.0F);
            jail.setTickEachHit(20);
            jail.setFollowOwner(false);
            jail.setLife(Math.max(40, lifeTicks));
            jail.getPersistentData().putBoolean("JeremisCrushDepthVictimWater", true);
            jail.getPersistentData().putUUID("JeremisCrushDepthVictim", target.getUUID());
            level.addFreshEntity(jail);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Radii above 50 (the mastered size) get denser particles. The bubble front grows with elapsed
     * / expansionEnd without the prelude offset and never shrinks below 2% of the radius. With
     * radius 30, it is 0.6 blocks at tick 0 and 16.5 at tick 55, slightly ahead of the 15-block
     * water edge.
     */
    private static void spawnCrushParticles(ServerLevel level, CrushDepthState state, long elapsed,
                                            long bubblePrelude, long expansionEnd, long drainEnd) {
        int count = state.radius > 50.0D ? 150 : 80;
        double expansion = elapsed < bubblePrelude ? 0.0D : Math.max(0.0D,
                Math.min(1.0D, (elapsed - bubblePrelude) / (double) Math.max(1L, expansionEnd - bubblePrelude)));
        double activeRadius = state.radius * expansion;
        // A ring of bubbles marks the advancing front of the flood.
        double bubbleFront = state.radius * Math.max(0.02D, Math.min(1.0D, elapsed / (double) expansionEnd));
        int ringCount = state.radius > 50.0D ? 70 : 36;
        for (int i = 0; i < ringCount; i++) {
            double angle = Math.PI * 2.0D * i / ringCount + level.random.nextDouble() * 0.08D;
            double x = state.center.x + Math.cos(angle) * bubbleFront;
            double z = state.center.z + Math.sin(angle) * bubbleFront;
            level.sendParticles(ParticleTypes.BUBBLE, x, state.center.y + 0.25D + level.random.nextDouble() * 0.8D,
                    z, 1, 0.08D, 0.12D, 0.08D, 0.02D);
        }
        if (elapsed < bubblePrelude) {
            return;
        }
        if (elapsed <= expansionEnd) {
            // The surface height follows each point's arrival time, so the water
            // appears to fill outward and upward.
            for (int i = 0; i < count; i++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                // Taking the square root of a uniform value spreads the points evenly over the
                // disc's area instead of bunching them near the center.
                double radial = Math.sqrt(level.random.nextDouble()) * Math.max(0.5D, activeRadius);
                double arrival = bubblePrelude
                        + (expansionEnd - bubblePrelude) * (radial / Math.max(0.001D, state.radius));
                double localRise = Math.max(0.0D, Math.min(1.0D, (elapsed - arrival) / 45.0D));
                double surface = state.center.y + 10.0D * localRise;
                double x = state.center.x + Math.cos(angle) * radial;
                double z = state.center.z + Math.sin(angle) * radial;
                level.sendParticles(ParticleTypes.SPLASH, x, surface, z, 1, 0.08D, 0.04D, 0.08D, 0.0D);
                if (localRise > 0.05D) {
                    double y = state.center.y + level.random.nextDouble() * Math.max(0.30D, surface - state.center.y);
                    level.sendParticles(ParticleTypes.BUBBLE, x, y, z, 1, 0.06D, 0.12D, 0.06D, 0.010D);
                }
            }
            return;
        }
        // Drain phase: the surface sinks back down to the floor.
        double drain = Math.max(0.0D, Math.min(1.0D, (elapsed - expansionEnd)
                / (double) Math.max(1L, drainEnd - expansionEnd)));
        // The surface falls from 10 blocks to 0 over the 80 drain ticks. Bubbles stop once 85% of
        // the drain is done.
        double surface = state.center.y + 10.0D * (1.0D - drain);
        for (int i = 0; i < count; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            double radial = Math.sqrt(level.random.nextDouble()) * state.radius;
            double x = state.center.x + Math.cos(angle) * radial;
            double z = state.center.z + Math.sin(angle) * radial;
            level.sendParticles(ParticleTypes.SPLASH, x, surface, z, 1, 0.08D, 0.03D, 0.08D, 0.0D);
            if (drain < 0.85D) {
                level.sendParticles(ParticleTypes.BUBBLE, x, state.center.y + level.random.nextDouble()
                        * Math.max(0.3D, surface - state.center.y), z, 1, 0.05D, 0.08D, 0.05D, 0.010D);
            }
        }
    }

    /**
     * Does nothing while any flood remains in this dimension. Otherwise the saved weather is used
     * once: rain for 6000 ticks, with the saved thunder state, if it was raining; otherwise 6000
     * ticks of clear weather. With no saved weather, it also falls back to clear.
     */
    private static void restoreCrushWeatherIfFinished(ServerLevel level) {
        boolean anotherActive = CRUSH_DEPTH.values().stream()
                .anyMatch(state -> state.dimension.equals(level.dimension()));
        if (anotherActive) {
            return;
        }
        WeatherBaseline baseline = CRUSH_WEATHER_BASELINE.remove(level.dimension());
        if (baseline == null) {
            level.setWeatherParameters(6_000, 0, false, false);
        } else if (baseline.raining) {
            level.setWeatherParameters(0, 6_000, true, baseline.thundering);
        } else {
            level.setWeatherParameters(6_000, 0, false, false);
        }
    }

    /**
     * Samples points every 0.45 blocks from 0.5 out to 40 along the look direction. The ray does
     * not stop at blocks or at the first entity. Calling hit.add inside the filter makes each
     * entity qualify once per cast, however many 0.75-block slices overlap it.
     */
    public static void fireMarianaLance(ServerPlayer caster, boolean mastered, boolean damageLiving, boolean damageArmor) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) {
            return;
        }
        double range = 40.0D;
        Vec3 start = caster.getEyePosition();
        Vec3 direction = caster.getLookAngle().normalize();
        Set<UUID> hit = new HashSet<>();
        for (double d = 0.5D; d <= range; d += 0.45D) {
            Vec3 point = start.add(direction.scale(d));
            level.sendParticles(ParticleTypes.BUBBLE, point.x, point.y, point.z, 3, 0.08D, 0.08D, 0.08D, 0.020D);
            level.sendParticles(ParticleTypes.SPLASH, point.x, point.y, point.z, 1, 0.04D, 0.04D, 0.04D, 0.0D);
            AABB slice = new AABB(point, point).inflate(0.75D);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, slice,
                    e -> e != caster && e.isAlive() && !isFriendly(caster, e) && hit.add(e.getUUID()))) {
                if (damageLiving) {
                    marianaLanceDamage(caster, target, 200.0F, mastered);
                    addPressure(caster, target, 1, mastered);
                }
                if (damageArmor) {
                    damageArmor(target, 100);
                }
            }
        }
    }

    /**
     * Armor is applied manually: reduction = min(20, max(armor / 5, armor - amount / (2 +
     * toughness / 4))) / 25. With 200 damage, 20 armor and 8 toughness, that gives max(4, 20 - 50)
     * = 4, so a reduction of 0.16 and 168 damage. The result uses the water elemental source.
     */
    private static void marianaLanceDamage(LivingEntity caster, LivingEntity target, float amount, boolean mastered) {
        if (target == null || amount <= 0.0F) {
            return;
        }
        double armor = Math.max(0.0D, target.getArmorValue());
        double toughness = Math.max(0.0D, target.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        double reduction = Math.min(20.0D, Math.max(armor / 5.0D, armor - amount / (2.0D + toughness / 4.0D))) / 25.0D;
        float armoredDamage = (float) Math.max(0.0D, amount * (1.0D - reduction));
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(target.level(), TensuraDamageTypes.WATER_ELEMENTAL, caster);
        boolean hasWaterNullification = SkillUtils.isSkillToggled(target, ResistanceSkills.WATER_ATTACK_NULLIFICATION.get());
        if (source instanceof TensuraDamageSource tensuraSource && (mastered || !hasWaterNullification)) {
            // Fully bypass resistances unless the target nullifies water attacks;
            // mastery ignores the nullification.
            tensuraSource.tensura$setResistanceBypassLevel(1.0F);
        }
        target.hurt(source, armoredDamage);
    }

    /**
     * Adds the amount straight to each armor piece's damage value. A piece that reaches its max
     * damage is removed by shrinking its stack.
     */
    private static void damageArmor(LivingEntity target, int amount) {
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack stack = target.getItemBySlot(slot);
            if (stack.isEmpty() || !stack.isDamageableItem()) {
                continue;
            }
            int damage = stack.getDamageValue() + amount;
            if (damage >= stack.getMaxDamage()) {
                stack.shrink(1);
            } else {
                stack.setDamageValue(damage);
            }
        }
    }

    /**
     * A non-lethal amount lowers health directly, so no hurt event fires and armor or resistances
     * play no part. If the entity is still alive after the lethal hurt, for example because that
     * hurt was cancelled, health is forced to 0.
     */
    private static void unblockableWaterDamage(LivingEntity caster, LivingEntity target, float amount) {
        if (target == null || amount <= 0.0F) {
            return;
        }
        // Subtracts health directly, bypassing armor and damage reduction; only the
        // lethal blow goes through a water damage source.
        float newHealth = target.getHealth() - amount;
        if (newHealth > 0.0F) {
            target.setHealth(newHealth);
        } else {
            target.hurt(TensuraDamageTypes.getEntityDamageSource(target.level(), TensuraDamageTypes.WATER_ELEMENTAL, caster), Float.MAX_VALUE);
            if (target.isAlive()) {
                target.setHealth(0.0F);
            }
        }
    }

    /**
     * The deadline only moves later, so a shorter root never cuts a longer one. For example, a
     * 4-tick descent hold does not shorten a 1800-tick prison root.
     */
    private static void root(LivingEntity entity, long until) {
        CompoundTag data = entity.getPersistentData();
        // Keep the existing anchor while the entity is still rooted.
        if (data.getLong(ROOT_UNTIL) <= gameTime(entity)) {
            data.putDouble(ROOT_X, entity.getX());
            data.putDouble(ROOT_Y, entity.getY());
            data.putDouble(ROOT_Z, entity.getZ());
            data.putString(ROOT_DIM, entity.level().dimension().location().toString());
        }
        data.putLong(ROOT_UNTIL, Math.max(data.getLong(ROOT_UNTIL), until));
    }

    /**
     * Unlike root, the deadline is overwritten and can move earlier. The anchor is recaptured when
     * the root has lapsed or no grasp owner is recorded.
     */
    private static void renewGraspRoot(LivingEntity entity, long until) {
        CompoundTag data = entity.getPersistentData();
        if (data.getLong(ROOT_UNTIL) <= gameTime(entity) || !data.hasUUID(GRASP_OWNER)) {
            data.putDouble(ROOT_X, entity.getX());
            data.putDouble(ROOT_Y, entity.getY());
            data.putDouble(ROOT_Z, entity.getZ());
            data.putString(ROOT_DIM, entity.level().dimension().location().toString());
        }
        data.putLong(ROOT_UNTIL, until);
    }

    /**
     * Flight returns only if the player was flying before the grasp and may still fly. The saved
     * flag is always removed, so the next grasp records fresh state.
     */
    private static void restoreGraspFlight(LivingEntity target, CompoundTag data) {
        if (target instanceof ServerPlayer player && data.contains(GRASP_WAS_FLYING)) {
            player.getAbilities().flying = data.getBoolean(GRASP_WAS_FLYING) && player.getAbilities().mayfly;
            player.onUpdateAbilities();
        }
        data.remove(GRASP_WAS_FLYING);
    }

    /**
     * Drops the owner's entry once its set becomes empty, so ACTIVE_GRASPS holds no empty sets.
     */
    private static void untrackGrasp(UUID ownerId, UUID targetId) {
        Set<UUID> targets = ACTIVE_GRASPS.get(ownerId);
        if (targets == null) {
            return;
        }
        targets.remove(targetId);
        if (targets.isEmpty()) {
            ACTIVE_GRASPS.remove(ownerId);
        }
    }

    private static void clearRoot(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.remove(ROOT_UNTIL);
        data.remove(ROOT_X);
        data.remove(ROOT_Y);
        data.remove(ROOT_Z);
        data.remove(ROOT_DIM);
    }

    /**
     * Searches every loaded level in turn. Returns null when the entity is not loaded anywhere.
     */
    private static Entity findEntity(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The player's instance of the Hadal skill, or null when the player lacks it.
     */
    private static ManasSkillInstance hadal(ServerPlayer player) {
        return player == null ? null : SkillAPI.getSkillsFrom(player).getSkill(ModSkills.HADAL_LORD_OF_THE_ABYSS.get()).orElse(null);
    }

    private static ManasSkillInstance oceanMemory(ServerPlayer player) {
        return player == null ? null : SkillAPI.getSkillsFrom(player).getSkill(ModSkills.OCEAN_MEMORY.get()).orElse(null);
    }

    /**
     * The overworld's game time is used whenever a server is available, so deadlines written in
     * one dimension compare correctly in another. Otherwise the entity's own level time is used.
     */
    private static long gameTime(LivingEntity entity) {
        MinecraftServer server = entity == null ? null : entity.getServer();
        return server != null && server.overworld() != null
                ? server.overworld().getGameTime()
                : entity.level().getGameTime();
    }

    /**
     * Squared distance on the X–Z plane only. Height is ignored for the circular area checks.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double x = a.x - b.x;
        double z = a.z - b.z;
        return x * x + z * z;
    }

    /**
     * One running flood. Everything except the victim set and the impact flag is fixed at cast
     * time; both are mutated only by tickCrushDepth and its helpers.
     */
    private static final class CrushDepthState {
        private final UUID caster;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final double radius;
        private final long started;
        private final boolean mastered;
        private final Set<UUID> victims = new HashSet<>();
        private boolean damageApplied;

        private CrushDepthState(UUID caster, ResourceKey<Level> dimension, Vec3 center, double radius,
                               long started, boolean mastered) {
            this.caster = caster;
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.started = started;
            this.mastered = mastered;
        }
    }

    /**
     * Rain and thunder flags saved before a dimension's first running flood.
     */
    private record WeatherBaseline(boolean raining, boolean thundering) {
    }

    /**
     * Builds attribute modifier ids in the jeremis_tensura namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    /**
     * Snapshot of a subordinate list entry. The name is the display name stored when the
     * subordinate was added.
     */
    public record SubordinateEntry(UUID id, String name) {
    }
}
