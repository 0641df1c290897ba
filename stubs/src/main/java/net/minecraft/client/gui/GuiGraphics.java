// Stand-in for Minecraft's GuiGraphics, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.gui;

public class GuiGraphics {
}
