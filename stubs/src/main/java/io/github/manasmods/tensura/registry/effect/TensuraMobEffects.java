// Stand-in for Tensura's TensuraMobEffects, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.effect;

public class TensuraMobEffects {
}
