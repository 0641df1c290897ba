// Stand-in for Tensura's Battlewill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Battlewill extends TensuraSkill {
}
