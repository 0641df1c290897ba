// Stand-in for Minecraft's PlayerInfo, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.multiplayer;

import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final PlayerSkin skin;

    public PlayerInfo(PlayerSkin skin) {
        this.skin = skin;
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
