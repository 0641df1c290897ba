// Stand-in for Tensura's ExtraSkills, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.function.Supplier;

public final class ExtraSkills {
    public static final Supplier<Skill> GRAVITY_MANIPULATION = SkillAPI.getSkillRegistry().tensura("gravity_manipulation", new io.github.manasmods.tensura.ability.skill.extra.GravityManipulationSkill());
    public static final Supplier<Skill> SPATIAL_MOTION = SkillAPI.getSkillRegistry().tensura("spatial_motion", new io.github.manasmods.tensura.ability.skill.extra.SpatialMotionSkill());
    public static final Supplier<Skill> SPIRITUAL_ATTACK = SkillAPI.getSkillRegistry().tensura("spiritual_attack", new io.github.manasmods.tensura.ability.skill.extra.SpiritualAttackSkill());

    public static final Supplier<Skill> WATER_MANIPULATION = SkillAPI.getSkillRegistry().tensura("water_manipulation", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> WATER_DOMINATION = SkillAPI.getSkillRegistry().tensura("water_domination", new Skill(Skill.SkillType.EXTRA));

    private ExtraSkills() {
    }

    public static void init() {
    }
}
