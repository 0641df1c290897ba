// Stand-in for Tensura's Alignment, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage;

public enum Alignment { DEFAULT, HOLY, MAJIN }
