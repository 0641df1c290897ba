// Stand-in for Tensura's TensuraDamageTypes, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.damage;

public class TensuraDamageTypes {
}
