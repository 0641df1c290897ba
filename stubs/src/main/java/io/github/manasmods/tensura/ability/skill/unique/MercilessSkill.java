// Stand-in for Tensura's MercilessSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class MercilessSkill extends Skill {
    public MercilessSkill() {
        super(SkillType.UNIQUE);
    }
}
