/*
 * Runs a toggled speed skill whose timing lives in the instance tag and in
 * TemporalAccelerationManager under authority 1. Toggling on asks for 4x. Pressing Heaven's Motion
 * while toggled records a 600-tick deadline and asks for 6x. onTick restores 4x once that deadline
 * passes and, every 20 game ticks, rebuilds Momentum, its speed modifier and the refreshed
 * effects. Toggling off or forgetting the skill clears the acceleration, both tag keys and the
 * modifier.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.event.JeremisTensuraEvents;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Heavenly Acceleration: while toggled, Speed II and Haste II, day time at 4x (TemporalAccelerationManager, authority
 * 1) and Momentum (0-20, sprinting builds it) as extra movement. Heaven's Motion: Momentum 20/20, Resistance I and 6x
 * time for 30 s. A stronger Time Stop toggles it off.
 */
public class HeavenlyAccelerationSkill extends Skill {
    public static final int MODE_ACCELERATION = 0;
    public static final int MODE_HEAVENS_MOTION = 1;
    /**
     * Keys for Momentum and the Heaven's Motion deadline; SPEED_MODIFIER names the one
     * movement-speed modifier that onTick resizes and onToggleOff sets to 0.
     */
    private static final String TAG_MOMENTUM = "JeremisMomentum";
    private static final String TAG_MOTION_UNTIL = "JeremisHeavensMotionUntil";
    private static final String SPEED_MODIFIER = "heavenly_acceleration_momentum";

    public HeavenlyAccelerationSkill() {
        this(SkillType.UNIQUE);
    }

    /**
     * Lets subclasses reuse this behaviour under another skill type.
     */
    protected HeavenlyAccelerationSkill(SkillType type) {
        super(type);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/heavenly_acceleration.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 200_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (mode != MODE_HEAVENS_MOTION) return 10_000.0D;
        // Heaven's Motion costs nothing while untoggled, where onPressed refuses it anyway; the
        // acceleration mode costs 10,000.
        return instance.isToggled() ? 50_000.0D : 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 500;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, 2);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == MODE_HEAVENS_MOTION ? "heavenly_acceleration.heavens_motion" : "heavenly_acceleration.acceleration";
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) TemporalAccelerationManager.setAcceleration(player, 1, 4.0D);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) TemporalAccelerationManager.clear(player);
        instance.getOrCreateTag().remove(TAG_MOMENTUM);
        instance.getOrCreateTag().remove(TAG_MOTION_UNTIL);
        instance.markDirty();
        NewSkillSupport.modifier(entity, Attributes.MOVEMENT_SPEED, SPEED_MODIFIER, 0.0D);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle-off cleanup runs before the base removal so no acceleration or speed modifier
        // outlives the skill.
        onToggleOff(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only Heaven's Motion has a press action; the acceleration mode works through the toggle
        // alone.
        if (!(entity instanceof ServerPlayer player) || mode != MODE_HEAVENS_MOTION
                || NewSkillSupport.justSwitched(entity, instance) || instance.onCoolDown(mode)) return;
        if (!instance.isToggled()) {
            NewSkillSupport.send(player, "Heaven's Motion needs Heavenly Acceleration to be active.", ChatFormatting.RED);
            return;
        }
        // Pressing again during the window restarts the 600-tick (30 second) deadline.
        instance.getOrCreateTag().putLong(TAG_MOTION_UNTIL, player.level().getGameTime() + 600L);
        TemporalAccelerationManager.setAcceleration(player, 1, 6.0D);
        instance.setCoolDown(120, mode);
        instance.markDirty();
        NewSkillSupport.send(player, "Heaven's Motion: Momentum 20/20, time at 6x.", ChatFormatting.AQUA);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || !instance.isToggled()) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        // An absent deadline reads 0, so motion is false.
        boolean motion = tag.getLong(TAG_MOTION_UNTIL) > now;
        // This check runs every tick, not every 20, so 6x drops back to 4x on the first tick after
        // expiry; removing the key keeps it from repeating.
        if (tag.contains(TAG_MOTION_UNTIL) && !motion) {
            tag.remove(TAG_MOTION_UNTIL);
            TemporalAccelerationManager.setAcceleration(player, 1, 4.0D);
        }
        // Game time, not the entity's own tick count, sets the 20-tick cadence.
        if (now % 20L != 0L) return;
        // Reapplies the factor when the manager reports authority 0 for this player, choosing 6x
        // or 4x by the motion window.
        if (TemporalAccelerationManager.authority(player) == 0) TemporalAccelerationManager.setAcceleration(player, 1, motion ? 6.0D : 4.0D);
        // Sprinting adds 1 and anything else subtracts 2, clamped to 0..20; e.g. 5 while sprinting
        // becomes 6 and 1 while walking becomes 0. Heaven's Motion pins it at 20.
        int momentum = motion ? 20 : Math.max(0, Math.min(20, tag.getInt(TAG_MOMENTUM) + (player.isSprinting() ? 1 : -2)));
        tag.putInt(TAG_MOMENTUM, momentum);
        // Each Momentum point adds 0.02, so 20 points give +0.4.
        NewSkillSupport.modifier(player, Attributes.MOVEMENT_SPEED, SPEED_MODIFIER, momentum * 0.02D);
        // 40-tick effects refreshed every 20 ticks do not lapse while toggled: Speed II and Haste
        // II without particles.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, 1, false, false, true));
        if (motion) player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, false, false, true));
        // One mastery point per 1,200 game ticks spent toggled.
        if (now % 1200L == 0L) {
            instance.addMasteryPoint(player);
            if (instance.isMastered(player)) JeremisTensuraEvents.checkCustomEvolutionNow(player);
        }
        instance.markDirty();
    }
}
