// Stand-in for Tensura's IntrinsicSkills, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.skill;

public class IntrinsicSkills {
}
