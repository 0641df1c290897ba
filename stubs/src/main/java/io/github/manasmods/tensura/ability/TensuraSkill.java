// Stand-in for Tensura's TensuraSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability;

public class TensuraSkill {
}
