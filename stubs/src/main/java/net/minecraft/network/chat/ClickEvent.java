// Stand-in for Minecraft's ClickEvent, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.chat;

public class ClickEvent {
}
