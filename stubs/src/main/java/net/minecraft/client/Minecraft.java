// Stand-in for Minecraft's Minecraft, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client;

public class Minecraft {
}
