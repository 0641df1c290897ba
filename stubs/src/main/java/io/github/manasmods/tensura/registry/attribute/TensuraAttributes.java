// Stand-in for Tensura's TensuraAttributes, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.attribute;

public class TensuraAttributes {
}
