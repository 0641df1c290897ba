// Stand-in for Minecraft's StreamCodec, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.codec;

public interface StreamCodec {
}
