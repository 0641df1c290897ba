/*
 * Runs a toggled skill whose stage counter sits in the instance tag and climbs by one every 200
 * owner ticks, up to MAX_STAGE. Each server tick, the acceleration multiplier is recomputed from
 * that stage and pushed to TemporalAccelerationManager under this class's authority. Toggling on
 * resets the stage and starts acceleration, and toggling off resets it and clears acceleration. A
 * press sends the selected mode to a dash, a targeted fate strike or a stasis escape; each sets
 * its own cooldown and then awards mastery. A subclass reuses authority(), multiplier() and the
 * protected static helpers.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.event.JeremisTensuraEvents;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Made in Heaven: while toggled, stages rise every ten seconds and world time runs 5x to 7x (authority 2 through
 * TemporalAccelerationManager). Modes: Infinite Velocity, Accelerated Fate, Time Must Flow.
 */
public class MadeInHeavenLordOfAccelerationSkill extends Skill {
    /**
     * Ceiling for the stage counter; onTick stops adding at this value, and multiplier divides by
     * it, so stage 20 reaches the top of the range.
     */
    public static final int MAX_STAGE = 20;
    public static final int MODE_INFINITE_VELOCITY = 0;
    public static final int MODE_ACCELERATED_FATE = 1;
    public static final int MODE_TIME_MUST_FLOW = 2;
    /**
     * Key under the instance tag that holds the stage; the subclass reads and resets the same key.
     */
    protected static final String TAG_STAGE = "AccelerationStage";

    public MadeInHeavenLordOfAccelerationSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/made_in_heaven_lord_of_acceleration.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Any mode other than 0 or 1, including MODE_TIME_MUST_FLOW, falls to the 10,000 default.
        return switch (mode) {
            case MODE_INFINITE_VELOCITY -> 20_000.0D;
            case MODE_ACCELERATED_FATE -> 30_000.0D;
            default -> 10_000.0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 2_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Passes getModes so the shared helper knows there are three modes to move through.
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Unknown modes fall back to the Infinite Velocity id.
        return switch (mode) {
            case MODE_ACCELERATED_FATE -> "made_in_heaven.accelerated_fate";
            case MODE_TIME_MUST_FLOW -> "made_in_heaven.time_must_flow";
            default -> "made_in_heaven.infinite_velocity";
        };
    }

    /**
     * Used as the authority for acceleration, as the escape strength for Time Must Flow, and as
     * the amplifier of the tick buffs; 2 is amplifier level III.
     */
    protected int authority() {
        return 2;
    }

    protected double multiplier(ManasSkillInstance instance, ServerPlayer player) {
        // The division is floating point, so partial steps count: stage 0 gives 5.0, stage 10
        // gives 5.0 + 20/20 = 6.0, and stage 20 gives 7.0.
        return 5.0D + 2.0D * getStage(instance) / MAX_STAGE;
    }

    public static int getStage(ManasSkillInstance instance) {
        // A missing key reads as 0, so a fresh instance starts at stage 0.
        return instance.getOrCreateTag().getInt(TAG_STAGE);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Resetting here makes each activation start at the bottom of the multiplier range.
        instance.getOrCreateTag().putInt(TAG_STAGE, 0);
        instance.markDirty();
        if (entity instanceof ServerPlayer player) {
            // An owner that is not a player still gets the stage reset, but no acceleration and no
            // message.
            TemporalAccelerationManager.setAcceleration(player, authority(), multiplier(instance, player));
            NewSkillSupport.send(player, "Time begins to accelerate.", ChatFormatting.AQUA);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putInt(TAG_STAGE, 0);
        instance.markDirty();
        if (entity instanceof ServerPlayer player) TemporalAccelerationManager.clear(player);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // canTick always returns true, so this guard alone limits the work to toggled,
        // player-owned ticks on the server.
        if (entity.level().isClientSide() || !instance.isToggled() || !(entity instanceof ServerPlayer player)) return;
        // Buffs are reapplied every 20 ticks with a 40-tick duration, so each refresh lands before
        // the last one runs out.
        if (player.tickCount % 20 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, authority(), false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, authority(), false, false));
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Every 200 ticks the stage rises by one until it reaches 20, so the cap takes 20
        // increments, or 4,000 ticks; each increment also awards a mastery point.
        if (player.tickCount % 200 == 0 && tag.getInt(TAG_STAGE) < MAX_STAGE) {
            tag.putInt(TAG_STAGE, tag.getInt(TAG_STAGE) + 1);
            player.displayClientMessage(Component.literal("Acceleration stage "
                    + tag.getInt(TAG_STAGE) + "/" + MAX_STAGE).withStyle(ChatFormatting.AQUA), true);
            addMastery(instance, player);
        }
        // Reasserted on every qualifying tick, so a stage change takes effect in the multiplier at
        // once.
        TemporalAccelerationManager.setAcceleration(player, authority(), multiplier(instance, player));
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Each mode has its own cooldown slot, checked against the mode being pressed.
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance) || instance.onCoolDown(mode)) return;
        switch (mode) {
            case MODE_INFINITE_VELOCITY -> {
                // The look vector is scaled by 4; hurtMarked makes the server send the new
                // velocity to the client.
                player.setDeltaMovement(player.getLookAngle().scale(4.0D));
                player.hurtMarked = true;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 5));
                instance.setCoolDown(10, mode);
            }
            case MODE_ACCELERATED_FATE -> {
                LivingEntity target = NewSkillSupport.target(player, 24.0D);
                // With no target the press ends here, with no cooldown and no mastery.
                if (target == null) return;
                // Deals 10% of the target's maximum health as magic damage, for example 20 damage
                // against 200 maximum health.
                target.hurt(player.damageSources().magic(), target.getMaxHealth() * 0.10F);
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1));
                NewSkillSupport.send(player, target.getName().getString() + "'s fate races toward its end.", ChatFormatting.AQUA);
                instance.setCoolDown(20, mode);
            }
            // The helper sets this mode's cooldown itself.
            case MODE_TIME_MUST_FLOW -> timeMustFlow(instance, player, authority(), mode);
            default -> {
                return;
            }
        }
        // Only the three handled modes that did not return early reach this point.
        addMastery(instance, player);
    }

    /**
     * Static and given authority as a parameter, so the subclass can escape with a higher value.
     */
    protected static void timeMustFlow(ManasSkillInstance instance, ServerPlayer player, int authority, int mode) {
        boolean escaped = TemporalStasisManager.tryEscape(player, authority);
        NewSkillSupport.send(player, escaped ? "Time must flow. You break free of stopped time."
                : "No weaker stopped time holds you.", escaped ? ChatFormatting.AQUA : ChatFormatting.GRAY);
        // The cooldown applies whether or not the escape succeeded.
        instance.setCoolDown(30, mode);
    }

    protected static void addMastery(ManasSkillInstance instance, ServerPlayer player) {
        // Mastery is captured before the point is added, so the evolution check fires only on the
        // point that first makes the skill mastered.
        boolean before = instance.isMastered(player);
        instance.addMasteryPoint(player);
        instance.markDirty();
        if (!before && instance.isMastered(player)) JeremisTensuraEvents.checkCustomEvolutionNow(player);
    }
}
