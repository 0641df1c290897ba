// Stand-in for Tensura's TensuraStorages, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage;

public class TensuraStorages {
}
