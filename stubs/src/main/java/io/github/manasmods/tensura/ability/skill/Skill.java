// Stand-in for Tensura's Skill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill;

public class Skill {
}
