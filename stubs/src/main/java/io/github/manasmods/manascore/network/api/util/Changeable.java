// Stand-in for ManasCore's Changeable, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.network.api.util;

public class Changeable {
}
