// Stand-in for Minecraft's EditBox, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.gui.components;

public class EditBox {
}
