// Stand-in for Tensura's IAbilityCreator, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.subclass;

public interface IAbilityCreator {
}
