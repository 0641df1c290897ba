// Stand-in for Tensura's Magic, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Magic extends TensuraSkill {
}
