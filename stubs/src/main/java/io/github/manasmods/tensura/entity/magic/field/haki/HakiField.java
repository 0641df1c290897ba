// Stand-in for Tensura's HakiField, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.magic.field.haki;

public class HakiField {
}
