// Stand-in for Tensura's ReincarnationMenu, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.menu;

public class ReincarnationMenu {
}
