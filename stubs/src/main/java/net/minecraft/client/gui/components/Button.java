// Stand-in for Minecraft's Button, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.gui.components;

public class Button {
}
