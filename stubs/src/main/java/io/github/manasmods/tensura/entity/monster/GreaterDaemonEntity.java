// Stand-in for Tensura's GreaterDaemonEntity, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.monster;

public class GreaterDaemonEntity {
}
