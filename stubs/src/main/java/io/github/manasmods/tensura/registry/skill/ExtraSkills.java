// Stand-in for Tensura's ExtraSkills, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.GravityManipulationSkill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.SpatialMotionSkill;
import io.github.manasmods.tensura.ability.skill.extra.SpiritualAttackSkill;

import java.util.function.Supplier;

public final class ExtraSkills {
    public static final Supplier<Skill> GRAVITY_MANIPULATION = SkillAPI.getSkillRegistry().tensura("gravity_manipulation", new GravityManipulationSkill());
    public static final Supplier<Skill> SPATIAL_MOTION = SkillAPI.getSkillRegistry().tensura("spatial_motion", new SpatialMotionSkill());
    public static final Supplier<Skill> SPIRITUAL_ATTACK = SkillAPI.getSkillRegistry().tensura("spiritual_attack", new SpiritualAttackSkill());
    public static final Supplier<Skill> WATER_MANIPULATION = SkillAPI.getSkillRegistry().tensura("water_manipulation", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> WATER_DOMINATION = SkillAPI.getSkillRegistry().tensura("water_domination", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> CHANT_ANNULMENT = SkillAPI.getSkillRegistry().tensura("chant_annulment", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> CURSE = SkillAPI.getSkillRegistry().tensura("curse", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> MAGIC_JAMMING = SkillAPI.getSkillRegistry().tensura("magic_jamming", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> MENTAL_DOMINATION = SkillAPI.getSkillRegistry().tensura("mental_domination", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> MULTILAYER_BARRIER = SkillAPI.getSkillRegistry().tensura("multilayer_barrier", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> STEEL_STRENGTH = SkillAPI.getSkillRegistry().tensura("steel_strength", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> STRENGTHEN_BODY = SkillAPI.getSkillRegistry().tensura("strengthen_body", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> THOUGHT_ACCELERATION = SkillAPI.getSkillRegistry().tensura("thought_acceleration", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<Skill> ULTRASPEED_REGENERATION = SkillAPI.getSkillRegistry().tensura("ultraspeed_regeneration", new Skill(Skill.SkillType.EXTRA));
    public static final Supplier<HakiSkill> DEMON_LORD_HAKI = SkillAPI.getSkillRegistry().tensura("demon_lord_haki", new HakiSkill());
    public static final Supplier<HakiSkill> HERO_HAKI = SkillAPI.getSkillRegistry().tensura("hero_haki", new HakiSkill());
    public static final Supplier<HakiSkill> SACRED_HAKI = SkillAPI.getSkillRegistry().tensura("sacred_haki", new HakiSkill());

    private ExtraSkills() {
    }

    public static void init() {
    }
}
