/*
 * Unique skill with two press modes, both delegating to DeadlySentencingManager: mode 0 summons
 * the gavel and mode 1 opens the ordinary court. The skill-level cost is zero, and mode switching
 * goes through NewSkillSupport.cycle over the two modes. A press is ignored when the user is not a
 * server player or when NewSkillSupport.justSwitched reports true for it.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Deadly Sentencing: Summon Gavel (mode 0) and the Deadly Sentencing court (mode 1, the Domain). Costs, cooldowns and
 * the evolution counters in this instance's tag belong to DeadlySentencingManager and DomainManager.
 */
public final class DeadlySentencingSkill extends Skill {
    /**
     * These mode numbers are shared by getModeId and onPressed.
     */
    public static final int MODE_SUMMON_GAVEL = 0;
    public static final int MODE_DEADLY_SENTENCING = 1;

    public DeadlySentencingSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/deadly_sentencing.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Acquiring costs 200,000 Magicules; use charges nothing at this level.
        return 200_000.0D;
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
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // The count 2 must match getModes.
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, 2);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUMMON_GAVEL -> "deadly_sentencing.summon_gavel";
            case MODE_DEADLY_SENTENCING -> "deadly_sentencing.deadly_sentencing";
            // Out-of-range modes fall back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        // Mode 0 summons with the raw mode value. Mode 1 passes false, meaning the ordinary court,
        // where DivineLawSkill passes true. Any other mode does nothing.
        if (mode == MODE_SUMMON_GAVEL) DeadlySentencingManager.summonWeapon(player, instance, mode);
        else if (mode == MODE_DEADLY_SENTENCING) DeadlySentencingManager.openCourt(player, false, instance);
    }
}
