// Stand-in for Tensura's SkillUtils, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability;

public class SkillUtils {
}
