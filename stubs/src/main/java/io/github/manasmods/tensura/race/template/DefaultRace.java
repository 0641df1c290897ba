// Stand-in for Tensura's DefaultRace, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.race.template;

public class DefaultRace {
}
