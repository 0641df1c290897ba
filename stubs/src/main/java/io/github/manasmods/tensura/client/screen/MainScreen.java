// Stand-in for Tensura's MainScreen, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.client.screen;

public class MainScreen {
}
