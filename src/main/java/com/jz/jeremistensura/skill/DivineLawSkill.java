/*
 * Ultimate skill whose three press modes all delegate to DeadlySentencingManager: gavel summoning,
 * the court opened with the supreme flag set, and Judgement. It charges nothing itself and cycles
 * modes through NewSkillSupport over three entries. Like Deadly Sentencing, it ignores presses
 * from users that are not server players and presses that NewSkillSupport.justSwitched flags.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Judgement, Lord of Divine Law: Summon Gavel (0), Supreme Deadly Sentencing (1, the Domain; pressed again during its
 * own trial it adjourns) and Judgement (2, the crime count). All costs are charged by the managers.
 */
public final class DivineLawSkill extends Skill {
    /**
     * The gavel keeps mode 0 as in DeadlySentencingSkill, so summonWeapon receives the same value
     * from both skills.
     */
    public static final int MODE_SUMMON_GAVEL = 0;
    public static final int MODE_SUPREME_DEADLY_SENTENCING = 1;
    public static final int MODE_JUDGEMENT = 2;

    public DivineLawSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/judgement_lord_of_divine_law.png");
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
        // The mastery cap is 2,000, twice Deadly Sentencing's 1,000.
        return 2_000;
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
        // The count 3 must stay equal to getModes.
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, 3);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUMMON_GAVEL -> "judgement_lord_of_divine_law.summon_gavel";
            case MODE_SUPREME_DEADLY_SENTENCING -> "judgement_lord_of_divine_law.supreme_deadly_sentencing";
            case MODE_JUDGEMENT -> "judgement_lord_of_divine_law.judgement";
            // Other modes use the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        switch (mode) {
            case MODE_SUMMON_GAVEL -> DeadlySentencingManager.summonWeapon(player, instance, mode);
            // true marks the court as supreme; Deadly Sentencing passes false to the same call.
            case MODE_SUPREME_DEADLY_SENTENCING -> DeadlySentencingManager.openCourt(player, true, instance);
            case MODE_JUDGEMENT -> DeadlySentencingManager.useJudgement(player, instance, mode);
            // Any other mode value does nothing.
            default -> {
            }
        }
    }
}
