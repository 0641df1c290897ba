// Stand-in for Minecraft's ClientGamePacketListener, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
