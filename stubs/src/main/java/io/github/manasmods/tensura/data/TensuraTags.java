// Stand-in for Tensura's TensuraTags, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.data;

public class TensuraTags {
}
