// Stand-in for ManasCore's ManasCoreAttributes, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.attribute.api;

public class ManasCoreAttributes {
}
