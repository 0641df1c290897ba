// Stand-in for Tensura's ITrulyUnique, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage.unique;

public interface ITrulyUnique {
}
