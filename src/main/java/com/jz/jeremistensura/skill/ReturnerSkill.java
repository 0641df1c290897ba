/*
 * Registers Returner as a unique skill whose behaviour lives in ReturnerManager. Learning and
 * forgetting notify the manager. A press in any mode passes the mode number to activate. In the
 * return mode, holding and releasing the key pass held tick counts to the manager. Only server
 * players reach the manager; other entities and client-side calls do nothing.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.returner.ReturnerManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Returner: a shell over ReturnerManager, which charges the returner.toml costs and sets the cooldowns. */
public final class ReturnerSkill extends Skill {
    /**
     * Mode index checked by onHeld and onRelease; holding has an effect only in this mode.
     */
    public static final int MODE_RETURN = 5;

    public ReturnerSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/returner.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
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
        // Six modes, numbered 0 to 5 by getModeId; 0 and any number outside 1 to 5 fall to the
        // dashboard id.
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> "returner.subspace";
            case 2 -> "returner.holy_weapon";
            case 3 -> "returner.ask_question";
            case 4 -> "returner.summon_holy_weapon";
            case MODE_RETURN -> "returner.return";
            default -> "returner.dashboard";
        };
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // The held-time cap sits 20 ticks above the configured return hold, so a configured hold
        // of 100 ticks gives a cap of 120.
        return ReturnerConfig.returnHoldTicks() + 20;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity instanceof ServerPlayer player) ReturnerManager.onLearn(instance, player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The manager runs first and the inherited forget handling second, the reverse of the
        // order in onLearnSkill.
        if (entity instanceof ServerPlayer player) ReturnerManager.onForget(player);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Ignored on a press that NewSkillSupport reports as a mode switch; otherwise every mode,
        // the return mode included, goes to ReturnerManager.activate.
        if (entity instanceof ServerPlayer player && !NewSkillSupport.justSwitched(entity, instance)) {
            ReturnerManager.activate(instance, player, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Passes on the manager's answer only for a server player in the return mode; every other
        // case returns false without calling it.
        return mode == MODE_RETURN && !entity.level().isClientSide() && entity instanceof ServerPlayer player
                && ReturnerManager.holdReturn(instance, player, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (mode == MODE_RETURN && !entity.level().isClientSide() && entity instanceof ServerPlayer player) {
            // Passes only the player and the final held tick count, without the skill instance
            // that holdReturn receives.
            ReturnerManager.releaseReturn(player, heldTicks);
        }
    }
}
