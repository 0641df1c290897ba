// Stand-in for Tensura's CloneEntity, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.human;

public class CloneEntity {
}
