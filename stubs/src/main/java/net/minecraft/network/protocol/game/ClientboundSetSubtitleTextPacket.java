// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.protocol.game;

public class ClientboundSetSubtitleTextPacket {
}
