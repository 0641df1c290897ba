// Stand-in for Tensura's RaceConfig, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.config.race;

public class RaceConfig {
}
