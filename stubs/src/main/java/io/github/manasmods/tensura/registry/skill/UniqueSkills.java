// Stand-in for Tensura's UniqueSkills, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.skill;

public class UniqueSkills {
}
