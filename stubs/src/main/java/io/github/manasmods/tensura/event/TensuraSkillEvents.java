// Stand-in for Tensura's TensuraSkillEvents, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.event;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.api.ManasEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraSkillEvents {
    public static final ManasEvent<SkillPlunder> SKILL_PLUNDER = new ManasEvent<>();
    public static final ManasEvent<SkillLearning> SKILL_LEARNING = new ManasEvent<>();

    private TensuraSkillEvents() {
    }

    @FunctionalInterface
    public interface SkillPlunder {
        EventResult plunder(Entity victim, Entity plunderer, boolean canSteal, Changeable<ManasSkill> skill);
    }

    @FunctionalInterface
    public interface SkillLearning {
        EventResult learn(ManasSkillInstance instance, LivingEntity entity, boolean racialSkill, double learningRequirement, Changeable<Double> currentMastery);
    }
}
