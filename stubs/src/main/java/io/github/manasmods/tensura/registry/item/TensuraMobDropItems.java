// Stand-in for Tensura's TensuraMobDropItems, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.item;

public class TensuraMobDropItems {
}
