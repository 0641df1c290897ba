// Stand-in for Tensura's Skill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.tensura.ability.TensuraSkill;

/** A Tensura skill of one type. */
public class Skill extends TensuraSkill {
    public enum SkillType { COMMON, EXTRA, INTRINSIC, RESISTANCE, UNIQUE, ULTIMATE }

    private final SkillType type;

    public Skill(SkillType type) {
        this.type = type;
    }

    public SkillType getType() {
        return type;
    }
}
