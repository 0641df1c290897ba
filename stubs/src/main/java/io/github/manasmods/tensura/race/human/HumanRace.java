// Stand-in for Tensura's HumanRace, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.race.human;

public class HumanRace {
}
