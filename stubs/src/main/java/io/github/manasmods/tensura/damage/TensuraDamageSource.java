// Stand-in for Tensura's TensuraDamageSource, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.damage;

public class TensuraDamageSource {
}
