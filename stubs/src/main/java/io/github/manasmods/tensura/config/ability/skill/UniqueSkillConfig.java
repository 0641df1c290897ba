// Stand-in for Tensura's UniqueSkillConfig, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.config.ability.skill;

public class UniqueSkillConfig {
}
