// Stand-in for Tensura's EnergyHelper, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.util;

public class EnergyHelper {
}
