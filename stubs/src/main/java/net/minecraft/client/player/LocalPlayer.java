// Stand-in for Minecraft's LocalPlayer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's own player; never made on the dedicated console host. */
public abstract class LocalPlayer extends Player {
    protected LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }
}
