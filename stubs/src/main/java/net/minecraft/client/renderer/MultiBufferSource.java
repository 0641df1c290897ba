// Stand-in for Minecraft's MultiBufferSource, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
