// Stand-in for Tensura's ResistSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.resist;

public class ResistSkill {
}
