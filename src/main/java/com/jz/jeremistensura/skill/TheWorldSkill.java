/*
 * Implements a one-mode Time Stop that starts a stasis through TemporalStasisManager with this
 * skill's authority, and ends that stasis when pressed while it is active. A tag flag marks a
 * running stop; canTick enables onTick only while the flag is set, and onTick clears it and starts
 * the cooldown once the stasis is no longer active. Subclasses change strength and length through
 * authority and stopSeconds.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.event.JeremisTensuraEvents;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The World: Time Stop at authority 1 through TemporalStasisManager; pressing again resumes time. */
public class TheWorldSkill extends Skill {
    public static final int MODE_TIME_STOP = 0;
    private static final String TAG_STOPPING = "TheWorldStopping";

    public TheWorldSkill() {
        this(SkillType.UNIQUE);
    }

    protected TheWorldSkill(SkillType type) {
        super(type);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/the_world.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Free for other modes and while a stasis is active, so a press that resumes time costs
        // nothing; otherwise the cost is 10,000 per authority level, e.g. 10,000 at authority 1.
        if (mode != MODE_TIME_STOP || entity instanceof ServerPlayer player && TemporalStasisManager.isActive(player)) {
            return 0.0D;
        }
        return 10_000.0D * authority();
    }

    @Override
    public int getMaxMastery() {
        return 500;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "the_world.time_stop";
    }

    /** Temporal authority of this skill's Time Stop. */
    protected int authority() {
        return 1;
    }

    protected int stopSeconds(ManasSkillInstance instance, LivingEntity entity) {
        // 5 seconds, or 9 once mastered; timeStop multiplies by 20, giving 100 or 180 ticks.
        return instance.isMastered(entity) ? 9 : 5;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // onTick runs only while a stop started here is flagged.
        return instance.getOrCreateTag().getBoolean(TAG_STOPPING);
    }

    /** The cooldown starts when the stop ends (pressed again, run out or overwritten), so that a press can resume time. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Once the stasis ends for any reason the flag is cleared and the 20 cooldown begins,
        // which also stops further ticks.
        if (entity instanceof ServerPlayer player && !TemporalStasisManager.isActive(player)) {
            instance.getOrCreateTag().remove(TAG_STOPPING);
            instance.setCoolDown(20, MODE_TIME_STOP);
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        if (mode == MODE_TIME_STOP) timeStop(instance, player);
    }

    protected void timeStop(ManasSkillInstance instance, ServerPlayer player) {
        if (TemporalStasisManager.isActive(player)) {
            TemporalStasisManager.endForSource(player, true);
            // Calls onTick directly so the flag and cooldown update at once instead of on a later
            // tick.
            onTick(instance, player);
            NewSkillSupport.send(player, "Time resumes.", ChatFormatting.GOLD);
            return;
        }
        // The cooldown is checked only before starting a stop, never before resuming.
        if (instance.onCoolDown(MODE_TIME_STOP)) return;
        int seconds = stopSeconds(instance, player);
        // start returns false when a stronger authority holds the moment; then nothing is flagged
        // and no mastery is given.
        if (!TemporalStasisManager.start(player, authority(), seconds * 20)) {
            NewSkillSupport.send(player, "A stronger temporal authority holds this moment.", ChatFormatting.RED);
            return;
        }
        NewSkillSupport.send(player, "Time has stopped (" + seconds + "s).", ChatFormatting.GOLD);
        instance.getOrCreateTag().putBoolean(TAG_STOPPING, true);
        instance.markDirty();
        addMastery(instance, player);
    }

    protected static void addMastery(ManasSkillInstance instance, ServerPlayer player) {
        boolean before = instance.isMastered(player);
        instance.addMasteryPoint(player);
        instance.markDirty();
        // The evolution check runs only on the press that turns the skill mastered.
        if (!before && instance.isMastered(player)) JeremisTensuraEvents.checkCustomEvolutionNow(player);
    }
}
