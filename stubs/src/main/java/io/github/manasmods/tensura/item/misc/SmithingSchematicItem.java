// Stand-in for Tensura's SmithingSchematicItem, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.item.misc;

public class SmithingSchematicItem {
}
