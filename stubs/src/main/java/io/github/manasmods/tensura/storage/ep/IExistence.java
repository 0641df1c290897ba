// Stand-in for Tensura's IExistence, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage.ep;

public interface IExistence {
}
