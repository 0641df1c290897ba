/*
 * Runs a four-mode skill on the server: presses, holds and releases drive Abyssal Grasp, Undertow,
 * Ocean's Burden and Absolute Stillness, while onTick keeps Undertow and Stillness running and
 * charges for them. All per-player state lives in the skill instance's tag: grasp target UUIDs,
 * the Undertow end time, the Stillness flag, the flight flags to restore, and the time of the last
 * mode switch. Effects on other entities and magicule payments go through AbyssalAuthorityManager.
 * The damage and effect hooks read the same Stillness and Undertow state to cancel incoming damage
 * or trim debuffs.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.HubMenus;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class OceanMemorySkill extends Skill {
    /**
     * Mode indices 0 to 3 match getModes returning 4, so nextMode wraps over exactly these values,
     * and getModeId maps each one to its translation id.
     */
    public static final int
            MODE_ABYSSAL_GRASP = 0, MODE_UNDERTOW = 1, MODE_OCEANS_BURDEN = 2, MODE_ABSOLUTE_STILLNESS = 3;
    /**
     * Keys in the skill instance tag. They are protected so subtypes read and write the same state
     * through the shared helpers below.
     */
    protected static final String TAG_GRASP_TARGET = "AbyssalGraspTarget", TAG_GRASP_TARGETS = "AbyssalGraspTargets", TAG_UNDERTOW_UNTIL = "AbyssalUndertowUntil",
            TAG_UNDERTOW_ACTIVE = "AbyssalUndertowActive", TAG_STILL_ACTIVE = "AbyssalStillActive", TAG_STILL_START = "AbyssalStillStart", TAG_LAST_SWITCH = "AbyssalLastModeSwitch";
    /**
     * Flight bookkeeping: whether this skill turned on mayfly, and whether the player was flying
     * beforehand. The stop paths use both to put the player's abilities back as they were.
     */
    private static final String UNDERTOW_FLIGHT = "JeremisUndertowFlightGranted", UNDERTOW_WAS_FLYING = "JeremisUndertowWasFlying",
            HADAL_GRASP_FLIGHT_GRANTED = "JeremisHadalGraspFlightGranted", HADAL_GRASP_WAS_FLYING = "JeremisHadalGraspWasFlying";
    /**
     * Fixed modifier ids let replaceModifier remove the earlier modifier before adding it again,
     * so reapplying it every tick never stacks.
     */
    private static final ResourceLocation UNDERTOW_SPEED = id("undertow_movement_speed"), UNDERTOW_SCALE = id("undertow_half_size");

    public OceanMemorySkill() { this(SkillType.UNIQUE); }
    protected OceanMemorySkill(SkillType type) { super(type); }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/ocean_memory.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 0D; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0D; }
    @Override public int getMaxMastery() { return 1000; }
    @Override public int getModes(ManasSkillInstance instance) { return 4; }

    /**
     * These are the cooldown slots for Undertow, Burden and Stillness. They are methods so a
     * subtype can point cooldowns at different mode indices.
     */
    protected int undertowMode() { return 1; }
    protected int burdenMode() { return 2; }
    protected int stillnessMode() { return 3; }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /**
     * Records the switch time so onPressed can drop a press within 2 ticks of it. floorMod wraps
     * in both directions: current 0 in reverse gives -1, then floorMod(-1, 4) = 3; current 3
     * forward gives 4, which wraps to 0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        instance.getOrCreateTag().putLong(TAG_LAST_SWITCH, entity.level().getGameTime());
        instance.markDirty();
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ABYSSAL_GRASP -> "ocean_memory.abyssal_grasp";
            case MODE_UNDERTOW -> "ocean_memory.undertow";
            case MODE_OCEANS_BURDEN -> "ocean_memory.oceans_burden";
            case MODE_ABSOLUTE_STILLNESS -> "ocean_memory.absolute_stillness";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * 2400 ticks (120 s) is the framework hold cap. Grasp's own 30-second limit in holdGrasp ends
     * a hold well before that.
     */
    @Override public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 20 * 120; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Logic runs only on the server and only for players; the cast gives the helpers a
        // ServerPlayer.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // Ignore presses that arrive right after a mode switch
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong(TAG_LAST_SWITCH) <= 2L) return;
        // The 8 passed to useBurden is the subordinate limit handed to addSubordinate. Callers in
        // this class always pass false for the ultimate flag.
        switch (mode) {
            case MODE_ABYSSAL_GRASP -> beginGrasp(instance, player, false);
            case MODE_UNDERTOW -> toggleUndertow(instance, player, false);
            case MODE_OCEANS_BURDEN -> useBurden(instance, player, 8);
            case MODE_ABSOLUTE_STILLNESS -> toggleStillness(instance, player, false);
            default -> {}
        }
    }

    /**
     * Only Grasp reacts to holding. The result is holdGrasp's, which turns false on the tick the
     * grasp ends.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return false;
        if (mode != MODE_ABYSSAL_GRASP) return false;
        return holdGrasp(instance, player, heldTicks, false, 30);
    }

    /**
     * endGrasp copes with being called after the grasp already ended: it only sets the cooldown
     * and grants mastery when a target key was still stored.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        if (mode == MODE_ABYSSAL_GRASP) endGrasp(instance, player);
    }
    /**
     * Order per tick: the residual passive first, then Undertow expiry and upkeep, then Stillness
     * upkeep.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        AbyssalAuthorityManager.applyResidualPassive(entity, false);
        tickUndertow(instance, entity, false);
        tickStillness(instance, entity, false);
    }

    /**
     * Stillness cancels every hit. Undertow cancels only damage that has a direct or causing
     * entity, so a melee hit or projectile is zeroed, while damage with neither, such as a fall,
     * still applies.
     */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (AbyssalAuthorityManager.isAbsoluteStill(entity)) {
            amount.set(0F);
            return false;
        }
        if (instance.getOrCreateTag().getBoolean(TAG_UNDERTOW_ACTIVE) && (source.getDirectEntity() != null || source.getEntity() != null)) {
            amount.set(0F);
            return false;
        }
        return true;
    }

    /**
     * Stillness blocks every effect by replacing it with null. Otherwise, a harmful effect is
     * passed through shortenDebuff with factor 0.35 unless the entity has Hadal; beneficial
     * effects are left untouched.
     */
    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        if (AbyssalAuthorityManager.isAbsoluteStill(entity)) {
            effect.set(null);
            return false;
        }
        MobEffectInstance incoming = effect.get();
        if (!AbyssalAuthorityManager.hasHadal(entity) && incoming != null && !incoming.getEffect().value().isBeneficial())
            effect.set(AbyssalAuthorityManager.shortenDebuff(incoming, .35D));
        return true;
    }

    /**
     * Tears down everything the skill may have left on the player (Undertow flight and noPhysics,
     * single and multi grasps, Stillness, attribute modifiers), so nothing outlives the skill. The
     * residual passive is cleared for any entity, player or not.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CompoundTag tag = instance.getOrCreateTag();
            if (tag.getBoolean(TAG_UNDERTOW_ACTIVE)) stopUndertow(instance, player);
            if (tag.hasUUID(TAG_GRASP_TARGET)) {
                AbyssalAuthorityManager.releaseGrasp(player, targetById(player, tag.getUUID(TAG_GRASP_TARGET)));
                tag.remove(TAG_GRASP_TARGET);
            }
            releaseUltimateGraspTargets(tag, player);
            AbyssalAuthorityManager.clearAbsoluteStill(player);
            applyUndertowModifiers(player, false);
        }
        AbyssalAuthorityManager.clearResidualPassive(entity);
        super.onForgetSkill(instance, entity);
    }

    /**
     * The order matters: cooldown check, then target selection, then the 1500 MP charge. A press
     * with no target therefore costs nothing. The single and multi target keys exclude each other,
     * so each branch removes the other key before writing its own. The grasp lasts 30 ticks, or
     * 120 ticks when ultimate. For ultimate, the flight flags are saved before mayfly is forced
     * on, so endGrasp can restore them.
     */
    protected void beginGrasp(ManasSkillInstance instance, ServerPlayer player, boolean ultimate) {
        if (instance.onCoolDown(MODE_ABYSSAL_GRASP)) return;
        LivingEntity selected = ultimate ? null : AbyssalAuthorityManager.chooseGraspTarget(player);
        List<LivingEntity> targets = ultimate ? AbyssalAuthorityManager.chooseGraspTargets(player) : selected == null ? List.of() : List.of(selected);
        if (targets.isEmpty()) {
            send(player, "No target inside Abyssal Grasp.", ChatFormatting.GRAY);
            return;
        }
        double initial = 1500;
        if (!AbyssalAuthorityManager.consumeMagicules(player, initial)) {
            send(player, "Not enough MP for Abyssal Grasp.", ChatFormatting.RED);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (ultimate) {
            tag.remove(TAG_GRASP_TARGET);
            writeGraspTargets(tag, targets);
        } else {
            tag.remove(TAG_GRASP_TARGETS);
            tag.putUUID(TAG_GRASP_TARGET, targets.getFirst().getUUID());
        }
        instance.markDirty();
        for (LivingEntity target : targets) AbyssalAuthorityManager.beginGrasp(player, target, ultimate ? 20 * 6 : 30, ultimate);
        if (ultimate) {
            tag.putBoolean(HADAL_GRASP_FLIGHT_GRANTED, !player.getAbilities().mayfly);
            tag.putBoolean(HADAL_GRASP_WAS_FLYING, player.getAbilities().flying);
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
    }

    /**
     * Runs on every held tick. Ultimate first pulls newly reachable targets into the saved list.
     * The grasp ends when no living target resolves or when heldTicks reaches maxSeconds * 20 (30
     * gives 600). Upkeep of 750 MP is taken at ticks 20, 40 and so on; tick 0 is skipped because
     * beginGrasp already charged the opening cost.
     */
    protected boolean holdGrasp(ManasSkillInstance instance, ServerPlayer player, int heldTicks, boolean ultimate, int maxSeconds) {
        CompoundTag tag = instance.getOrCreateTag();
        if (ultimate) captureNewUltimateGraspTargets(tag, player);
        LivingEntity selected = ultimate || !tag.hasUUID(TAG_GRASP_TARGET) ? null : targetById(player, tag.getUUID(TAG_GRASP_TARGET));
        List<LivingEntity> targets = ultimate ? resolveGraspTargets(tag, player) : selected == null ? List.of() : List.of(selected);
        if (targets.isEmpty()) {
            endGrasp(instance, player);
            return false;
        }
        if (heldTicks >= maxSeconds * 20) {
            endGrasp(instance, player);
            return false;
        }
        if (heldTicks > 0 && heldTicks % 20 == 0 && !AbyssalAuthorityManager.consumeMagicules(player, 750)) {
            send(player, "Abyssal Grasp ended: not enough MP.", ChatFormatting.RED);
            endGrasp(instance, player);
            return false;
        }
        // Every target is refreshed on each call with 4, so the grasp keeps being renewed only
        // while the hold continues.
        for (LivingEntity target : targets) AbyssalAuthorityManager.refreshGrasp(player, target, 4, ultimate);
        if (player.level() instanceof ServerLevel level && heldTicks % 2 == 0) {
            // Every other tick, a ring of 10 bubbles is drawn at radius 5, 36° apart. The base
            // angle makes one full turn every 40 ticks: heldTicks 10 gives π/2, and heldTicks 40
            // returns to 0.
            double baseAngle = (heldTicks % 40) * Math.PI / 20D;
            for (int i = 0; i < 10; i++) {
                double particleAngle = baseAngle + i * Math.PI * 2D / 10D;
                level.sendParticles(ParticleTypes.BUBBLE, player.getX() + Math.cos(particleAngle) * 5D, player.getY() + .15D, player.getZ() + Math.sin(particleAngle) * 5D, 1, .02D, .01D, .02D, 0D);
            }
        }
        return true;
    }

    /**
     * wasGrasping is read before the keys are removed, so the cooldown and mastery point apply
     * only when a grasp was actually stored. releaseGraspsOwnedBy then catches any grasp held by
     * this player that the stored UUIDs did not resolve.
     */
    protected void endGrasp(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean wasGrasping = tag.hasUUID(TAG_GRASP_TARGET) || tag.contains(TAG_GRASP_TARGETS);
        if (tag.hasUUID(TAG_GRASP_TARGET)) {
            LivingEntity target = targetById(player, tag.getUUID(TAG_GRASP_TARGET));
            AbyssalAuthorityManager.releaseGrasp(player, target);
            tag.remove(TAG_GRASP_TARGET);
        }
        releaseUltimateGraspTargets(tag, player);
        AbyssalAuthorityManager.releaseGraspsOwnedBy(player);
        // Restores flight only if an ultimate grasp saved the flags. mayfly is revoked only when
        // this skill granted it, and flying resumes only if the player was flying and may still
        // fly.
        if (tag.contains(HADAL_GRASP_FLIGHT_GRANTED)) {
            boolean granted = tag.getBoolean(HADAL_GRASP_FLIGHT_GRANTED), wasFlying = tag.getBoolean(HADAL_GRASP_WAS_FLYING);
            if (granted) player.getAbilities().mayfly = false;
            player.getAbilities().flying = wasFlying && player.getAbilities().mayfly;
            tag.remove(HADAL_GRASP_FLIGHT_GRANTED);
            tag.remove(HADAL_GRASP_WAS_FLYING);
            player.onUpdateAbilities();
        }
        if (wasGrasping) {
            // The cooldown goes on slot 0, the Grasp mode: 30 for HadalLordOfTheAbyssSkill
            // instances, 18 otherwise.
            instance.setCoolDown(this instanceof HadalLordOfTheAbyssSkill ? 30 : 18, 0);
            instance.addMasteryPoint(player);
        }
        instance.markDirty();
    }

    /**
     * A second press stops Undertow, and stopping needs no cooldown check. Starting lasts 1200
     * ticks (60 s), or 6000 when ultimate. The flight flags are captured before mayfly and flying
     * are forced on, so stopUndertow can restore the earlier state.
     */
    protected void toggleUndertow(ManasSkillInstance instance, ServerPlayer player, boolean ultimate) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_UNDERTOW_ACTIVE)) {
            stopUndertow(instance, player);
            return;
        }
        if (instance.onCoolDown(undertowMode())) return;
        tag.putBoolean(TAG_UNDERTOW_ACTIVE, true);
        tag.putLong(TAG_UNDERTOW_UNTIL, player.level().getGameTime() + (ultimate ? 20L * 60 * 5 : 20L * 60));
        tag.putBoolean(UNDERTOW_FLIGHT, !player.getAbilities().mayfly);
        tag.putBoolean(UNDERTOW_WAS_FLYING, player.getAbilities().flying);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        // noPhysics turns off collision. The speed and scale modifiers and the swimming pose
        // complete the Undertow form.
        player.noPhysics = true;
        applyUndertowModifiers(player, true);
        player.setPose(Pose.SWIMMING);
        player.onUpdateAbilities();
        instance.markDirty();
        send(player, "Undertow: ON", ChatFormatting.AQUA);
    }

    /**
     * For non-players this only clears the flag. While inactive, it strips the modifiers each
     * tick; that is harmless when none are present. Once the end time passes, or the 20-tick
     * charge (750, or 1500 when ultimate) fails, Undertow stops.
     */
    protected void tickUndertow(ManasSkillInstance instance, LivingEntity entity, boolean ultimate) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!(entity instanceof ServerPlayer player)) {
            tag.putBoolean(TAG_UNDERTOW_ACTIVE, false);
            return;
        }
        if (!tag.getBoolean(TAG_UNDERTOW_ACTIVE)) {
            applyUndertowModifiers(player, false);
            return;
        }
        long now = player.level().getGameTime();
        if (now >= tag.getLong(TAG_UNDERTOW_UNTIL)) {
            stopUndertow(instance, player);
            return;
        }
        if (player.tickCount % 20 == 0 && !AbyssalAuthorityManager.consumeMagicules(player, ultimate ? 1500 : 750)) {
            stopUndertow(instance, player);
            return;
        }
        // noPhysics, the modifiers, the pose and mayfly are set again on every tick, so they hold
        // for the whole duration.
        player.noPhysics = true;
        applyUndertowModifiers(player, true);
        player.setPose(Pose.SWIMMING);
        player.getAbilities().mayfly = true;
        if (player.level() instanceof ServerLevel level)
            level.sendParticles(ParticleTypes.BUBBLE, player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ(), 12, .35D, .5D, .35D, .03D);
    }

    /**
     * Returns early when Undertow is not active, so the several stop paths can call it safely.
     * Each real stop puts a cooldown of 5 on the Undertow slot.
     */
    protected void stopUndertow(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_UNDERTOW_ACTIVE)) return;
        tag.putBoolean(TAG_UNDERTOW_ACTIVE, false);
        tag.remove(TAG_UNDERTOW_UNTIL);
        player.noPhysics = false;
        applyUndertowModifiers(player, false);
        boolean grantedFlight = tag.getBoolean(UNDERTOW_FLIGHT), wasFlying = tag.getBoolean(UNDERTOW_WAS_FLYING);
        if (grantedFlight) player.getAbilities().mayfly = false;
        player.getAbilities().flying = wasFlying && player.getAbilities().mayfly;
        tag.remove(UNDERTOW_FLIGHT);
        tag.remove(UNDERTOW_WAS_FLYING);
        player.onUpdateAbilities();
        instance.setCoolDown(5, undertowMode());
        instance.markDirty();
    }

    /**
     * Four cases. Shift with no target opens the management menu. No target shows a hint. Shift on
     * a target unlinks it, with no cooldown or cost. A plain use on a target checks the cooldown,
     * charges 25000 MP, then tries to link within the max limit. Targets are looked for within 12
     * blocks.
     */
    protected void useBurden(ManasSkillInstance instance, ServerPlayer player, int max) {
        LivingEntity looked = NewSkillSupport.target(player, 12D);
        if (player.isShiftKeyDown() && looked == null) { HubMenus.openOceanBurden(player); return; }
        if (looked == null) {
            send(player, "Look at a target to link it. Shift-use empty space to manage subordinates.", ChatFormatting.GRAY);
            return;
        }
        if (player.isShiftKeyDown()) {
            if (AbyssalAuthorityManager.removeSubordinate(player, looked.getUUID())) send(player, "Removed " + looked.getName().getString() + " from Ocean's Burden.", ChatFormatting.AQUA);
            else send(player, "That target is not one of your subordinates.", ChatFormatting.GRAY);
            return;
        }
        if (instance.onCoolDown(burdenMode())) return;
        if (!AbyssalAuthorityManager.consumeMagicules(player, 25000)) {
            send(player, "Not enough MP for Ocean's Burden.", ChatFormatting.RED);
            return;
        }
        if (!AbyssalAuthorityManager.addSubordinate(player, looked, max)) {
            send(player, "Couldn't link that target. It may already be linked or you may be at the limit.", ChatFormatting.RED);
            return;
        }
        // Cooldown and mastery apply only after a successful link.
        instance.setCoolDown(180, burdenMode());
        instance.addMasteryPoint(player);
        send(player, "Ocean's Burden linked " + looked.getName().getString() + ".", ChatFormatting.DARK_AQUA);
    }

    /**
     * Releasing runs endStillness, so the cooldown starts on release; starting checks the cooldown
     * first. The end time given to the manager is only 4 ticks ahead, and tickStillness keeps
     * pushing it forward.
     */
    protected void toggleStillness(ManasSkillInstance instance, ServerPlayer player, boolean ultimate) {
        if (instance.getOrCreateTag().getBoolean(TAG_STILL_ACTIVE)) {
            endStillness(instance, player);
            send(player, "Absolute Stillness released.", ChatFormatting.DARK_AQUA);
            return;
        }
        if (instance.onCoolDown(stillnessMode())) return;
        instance.getOrCreateTag().putBoolean(TAG_STILL_ACTIVE, true);
        instance.getOrCreateTag().putLong(TAG_STILL_START, player.level().getGameTime());
        AbyssalAuthorityManager.setAbsoluteStill(player, player.level().getGameTime() + 4L, player.position());
        instance.markDirty();
        send(player, "Absolute Stillness engaged. Activate it again to release.", ChatFormatting.DARK_AQUA);
    }

    /**
     * Costs 2500 MP (3750 when ultimate) every 20 player ticks. Otherwise it renews the end time
     * to 4 ticks ahead, enforces the stillness and draws particles.
     */
    protected void tickStillness(ManasSkillInstance instance, LivingEntity entity, boolean ultimate) {
        if (!(entity instanceof ServerPlayer player) || !instance.getOrCreateTag().getBoolean(TAG_STILL_ACTIVE)) return;
        double perSecond = ultimate ? 3750 : 2500;
        if (player.tickCount % 20 == 0 && !AbyssalAuthorityManager.consumeMagicules(player, perSecond)) {
            send(player, "Absolute Stillness ended: not enough MP.", ChatFormatting.RED);
            endStillness(instance, player);
            return;
        }
        AbyssalAuthorityManager.refreshAbsoluteStill(player, player.level().getGameTime() + 4L);
        AbyssalAuthorityManager.enforceAbsoluteStill(player);
        AbyssalAuthorityManager.spawnAbsoluteStillnessParticles(player);
    }

    /**
     * Every end, whether from a toggle or from running out of MP, sets the 180 cooldown and grants
     * a mastery point.
     */
    protected void endStillness(ManasSkillInstance instance, ServerPlayer player) {
        instance.getOrCreateTag().putBoolean(TAG_STILL_ACTIVE, false);
        AbyssalAuthorityManager.clearAbsoluteStill(player);
        instance.setCoolDown(180, stillnessMode());
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    /**
     * Searches every server level, so a target that changed dimension is still found. Returns null
     * for a missing id or server, an unloaded entity, or a non-living entity.
     */
    protected static LivingEntity targetById(ServerPlayer player, UUID id) {
        if (player == null || id == null || player.getServer() == null) return null;
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * List type 10 is the NBT compound tag id. The known set removes duplicates, so only targets
     * not yet saved are appended and begun with a 120-tick grasp. The list is written back only
     * when something was added; the list returned for a missing key is a new one and must be put
     * to persist.
     */
    private static void captureNewUltimateGraspTargets(CompoundTag tag, ServerPlayer player) {
        ListTag saved = tag.getList(TAG_GRASP_TARGETS, 10);
        Set<UUID> known = new HashSet<>();
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.getCompound(i);
            if (entry.hasUUID("UUID")) known.add(entry.getUUID("UUID"));
        }
        boolean changed = false;
        for (LivingEntity target : AbyssalAuthorityManager.chooseGraspTargets(player)) {
            if (!known.add(target.getUUID())) continue;
            CompoundTag entry = new CompoundTag();
            entry.putUUID("UUID", target.getUUID());
            saved.add(entry);
            AbyssalAuthorityManager.beginGrasp(player, target, 20 * 6, true);
            changed = true;
        }
        if (changed) tag.put(TAG_GRASP_TARGETS, saved);
    }

    /**
     * Skips entries without a UUID and targets that are unloaded or dead. Their UUIDs stay in the
     * tag until releaseUltimateGraspTargets removes the key.
     */
    private static List<LivingEntity> resolveGraspTargets(CompoundTag tag, ServerPlayer player) {
        List<LivingEntity> targets = new ArrayList<>();
        ListTag saved = tag.getList(TAG_GRASP_TARGETS, 10);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.getCompound(i);
            if (!entry.hasUUID("UUID")) continue;
            LivingEntity target = targetById(player, entry.getUUID("UUID"));
            if (target != null && target.isAlive()) targets.add(target);
        }
        return targets;
    }

    /**
     * Replaces any previous list outright with one compound per target holding its UUID.
     */
    private static void writeGraspTargets(CompoundTag tag, List<LivingEntity> targets) {
        ListTag saved = new ListTag();
        for (LivingEntity target : targets) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("UUID", target.getUUID());
            saved.add(entry);
        }
        tag.put(TAG_GRASP_TARGETS, saved);
    }

    /**
     * Only targets that still resolve are released here; the key is removed either way, and
     * endGrasp follows with releaseGraspsOwnedBy.
     */
    private static void releaseUltimateGraspTargets(CompoundTag tag, ServerPlayer player) {
        for (LivingEntity target : resolveGraspTargets(tag, player)) AbyssalAuthorityManager.releaseGrasp(player, target);
        tag.remove(TAG_GRASP_TARGETS);
    }

    /**
     * true sends the message to the action bar rather than chat.
     */
    protected static void send(ServerPlayer player, String text, ChatFormatting color) { player.displayClientMessage(Component.literal(text).withStyle(color), true); }

    /**
     * ADD_MULTIPLIED_TOTAL with 1 doubles movement speed, and -0.5 halves the scale. Passing 0
     * removes both modifiers.
     */
    private static void applyUndertowModifiers(LivingEntity entity, boolean active) {
        replaceModifier(entity.getAttribute(Attributes.MOVEMENT_SPEED), UNDERTOW_SPEED, active ? 1D : 0D);
        replaceModifier(entity.getAttribute(Attributes.SCALE), UNDERTOW_SCALE, active ? -0.5D : 0D);
    }

    /**
     * The old modifier is always removed first. An amount within 1e-6 of zero counts as "remove
     * only", so inactive calls leave no modifier behind.
     */
    private static void replaceModifier(AttributeInstance attribute,
                                        ResourceLocation id, double amount) {
        if (attribute == null) return;
        attribute.removeModifier(id);
        if (Math.abs(amount) > 1.0E-6D) attribute.addTransientModifier(new AttributeModifier(
                id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Every id this class creates, except the icon path in getSkillIcon, is built through here
     * under the jeremis_tensura namespace.
     */
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path); }
}
