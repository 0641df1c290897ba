// Stand-in for Minecraft's LocalPlayer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.player;

public class LocalPlayer {
}
