// Stand-in for Tensura's WaterJailEntity, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.magic.barrier;

public class WaterJailEntity {
}
