// Stand-in for Tensura's SpiritualMagic, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.magic.spiritual;

public class SpiritualMagic {
}
