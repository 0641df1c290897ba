// Stand-in for Minecraft's ClientPacketListener, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.multiplayer;

/** The client's connection; the dedicated console host has none. */
public class ClientPacketListener {
    public void sendCommand(String command) {
    }

    public PlayerInfo getPlayerInfo(String name) {
        return null;
    }
}
