// Stand-in for Minecraft's ServerGamePacketListenerImpl, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: a packet sent to the client is printed as what the player would see. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            System.out.println(player.outputPrefix() + "[title] " + title.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            System.out.println(player.outputPrefix() + "[subtitle] " + subtitle.text().getString());
        }
    }
}
