// Stand-in for Tensura's ObjectSelectionHelper, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.util;

public class ObjectSelectionHelper {
}
