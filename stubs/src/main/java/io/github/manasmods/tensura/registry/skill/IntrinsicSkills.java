// Stand-in for Tensura's IntrinsicSkills, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.function.Supplier;

public final class IntrinsicSkills {
    public static final Supplier<Skill> DIVINE_KI_RELEASE = SkillAPI.getSkillRegistry().tensura("divine_ki_release", new Skill(Skill.SkillType.INTRINSIC));
    public static final Supplier<Skill> POSSESSION = SkillAPI.getSkillRegistry().tensura("possession", new Skill(Skill.SkillType.INTRINSIC));
    public static final Supplier<Skill> WATER_BREATHING = SkillAPI.getSkillRegistry().tensura("water_breathing", new Skill(Skill.SkillType.INTRINSIC));
    public static final Supplier<Skill> BEAST_TRANSFORMATION = SkillAPI.getSkillRegistry().tensura("beast_transformation", new Skill(Skill.SkillType.INTRINSIC));
    public static final Supplier<Skill> DRAGON_SKIN = SkillAPI.getSkillRegistry().tensura("dragon_skin", new Skill(Skill.SkillType.INTRINSIC));
    public static final Supplier<Skill> FLAME_BREATH = SkillAPI.getSkillRegistry().tensura("flame_breath", new Skill(Skill.SkillType.INTRINSIC));
    public static final Supplier<Skill> GODWOLF_SENSE = SkillAPI.getSkillRegistry().tensura("godwolf_sense", new Skill(Skill.SkillType.INTRINSIC));
    public static final Supplier<Skill> ICE_BREATH = SkillAPI.getSkillRegistry().tensura("ice_breath", new Skill(Skill.SkillType.INTRINSIC));
    public static final Supplier<Skill> THUNDER_BREATH = SkillAPI.getSkillRegistry().tensura("thunder_breath", new Skill(Skill.SkillType.INTRINSIC));

    private IntrinsicSkills() {
    }

    public static void init() {
    }
}
