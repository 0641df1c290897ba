// Stand-in for Tensura's MonsterEntityTypes, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.entity;

public class MonsterEntityTypes {
}
