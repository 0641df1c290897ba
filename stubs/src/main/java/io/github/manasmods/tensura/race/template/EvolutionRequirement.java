// Stand-in for Tensura's EvolutionRequirement, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.race.template;

public class EvolutionRequirement {
}
