// Stand-in for Minecraft's RenderType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.renderer;

public class RenderType {
}
