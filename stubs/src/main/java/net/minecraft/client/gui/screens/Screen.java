// Stand-in for Minecraft's Screen, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.gui.screens;

public class Screen {
}
