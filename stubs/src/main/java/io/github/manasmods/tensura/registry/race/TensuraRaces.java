// Stand-in for Tensura's TensuraRaces, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.race;

public class TensuraRaces {
}
