// Stand-in for Tensura's Element, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.magic;

public enum Element { EARTH, FIRE, SPACE, WATER, WIND }
