package com.jz.jeremistensura.util;

import com.jz.jeremistensura.npc.NpcConstellation;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.world.entity.LivingEntity;

/**
 * Grade-scaled spiritual protection for Constellation bodies: Historical grade resists spiritual attacks,
 * Narrative and Myth grade nullify them. The grade is kept in the entity's persistent data.
 */
public final class ConstellationDefenseHelper {
    public static final String GRADE_TAG = "JeremisConstellationDefenseGrade";

    private ConstellationDefenseHelper() {
    }

    public static void applyGradeSpiritualDefense(LivingEntity entity, NpcConstellation.Grade grade) {
        if (entity == null || grade == null || entity.level().isClientSide()) {
            return;
        }
        ManasSkill defense = grade == NpcConstellation.Grade.HISTORICAL
                ? ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get()
                : ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get();
        if (SkillAPI.getSkillsFrom(entity).getSkill(defense).isEmpty()) {
            SkillAPI.getSkillsFrom(entity).learnSkill(defense);
        }
        entity.getPersistentData().putString(GRADE_TAG, grade.name());
    }
}
