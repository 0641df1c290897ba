// Stand-in for Tensura's TensuraEntityEvents, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.event;

public class TensuraEntityEvents {
}
