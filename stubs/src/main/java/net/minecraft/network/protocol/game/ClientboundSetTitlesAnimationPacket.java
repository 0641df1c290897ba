// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
}
