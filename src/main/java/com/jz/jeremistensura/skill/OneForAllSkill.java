/*
 * Holds only mode plumbing: learning and forgetting forward to OneForAllManager, and a server
 * player's press sends the selected mode to one of three manager calls. The skill cannot be
 * toggled and costs no magicules in any mode. No cooldown or mastery is set in this class.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** One for All: a shell over OneForAllManager (Stockpile, Legacy, Pass the Torch). */
public final class OneForAllSkill extends Skill {
    public static final int MODE_STOCKPILE = 0;
    public static final int MODE_LEGACY = 1;
    public static final int MODE_PASS_THE_TORCH = 2;

    public OneForAllSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/one_for_all.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Zero for every mode.
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_LEGACY -> "one_for_all.legacy";
            case MODE_PASS_THE_TORCH -> "one_for_all.pass_the_torch";
            default -> "one_for_all.stockpile";
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The manager hook runs after the base learn handling; onForgetSkill uses the reverse
        // order and calls the manager before super.
        super.onLearnSkill(instance, entity);
        OneForAllManager.onLearn(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        OneForAllManager.onForget(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // No cooldown is checked here; only the recent mode switch blocks a press.
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        switch (mode) {
            case MODE_LEGACY -> OneForAllManager.openLegacy(player);
            case MODE_PASS_THE_TORCH -> OneForAllManager.passTorch(player);
            // Any mode other than 1 or 2 opens the stockpile.
            default -> OneForAllManager.openStockpile(player);
        }
    }
}
