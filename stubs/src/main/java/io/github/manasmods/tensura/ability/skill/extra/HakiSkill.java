// Stand-in for Tensura's HakiSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.extra;

public class HakiSkill {
}
