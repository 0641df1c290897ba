// Stand-in for Minecraft's AbstractContainerScreen, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen {
}
