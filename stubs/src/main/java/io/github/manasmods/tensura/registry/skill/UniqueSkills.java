// Stand-in for Tensura's UniqueSkills, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.MercilessSkill;
import io.github.manasmods.tensura.ability.skill.unique.UsurperSkill;

import java.util.function.Supplier;

public final class UniqueSkills {
    public static final Supplier<MercilessSkill> MERCILESS = SkillAPI.getSkillRegistry().tensura("merciless", new MercilessSkill());
    public static final Supplier<Skill> SURVIVOR = SkillAPI.getSkillRegistry().tensura("survivor", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> OBSERVER = SkillAPI.getSkillRegistry().tensura("observer", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<UsurperSkill> USURPER = SkillAPI.getSkillRegistry().tensura("usurper", new UsurperSkill());
    public static final Supplier<Skill> BERSERKER = SkillAPI.getSkillRegistry().tensura("berserker", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> ENGORGER = SkillAPI.getSkillRegistry().tensura("engorger", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> GLUTTONY = SkillAPI.getSkillRegistry().tensura("gluttony", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> GREAT_SAGE = SkillAPI.getSkillRegistry().tensura("great_sage", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> HEALER = SkillAPI.getSkillRegistry().tensura("healer", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> INFINITY_PRISON = SkillAPI.getSkillRegistry().tensura("infinity_prison", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> MURDERER = SkillAPI.getSkillRegistry().tensura("murderer", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> SEVERER = SkillAPI.getSkillRegistry().tensura("severer", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<Skill> WRATH = SkillAPI.getSkillRegistry().tensura("wrath", new Skill(Skill.SkillType.UNIQUE));

    private UniqueSkills() {
    }

    public static void init() {
    }
}
