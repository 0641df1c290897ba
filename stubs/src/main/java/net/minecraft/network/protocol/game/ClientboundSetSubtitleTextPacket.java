// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
