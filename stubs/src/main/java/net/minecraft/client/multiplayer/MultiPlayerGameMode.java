// Stand-in for Minecraft's MultiPlayerGameMode, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
