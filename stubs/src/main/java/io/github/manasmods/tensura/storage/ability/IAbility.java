// Stand-in for Tensura's IAbility, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage.ability;

public interface IAbility {
}
