// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket {
}
