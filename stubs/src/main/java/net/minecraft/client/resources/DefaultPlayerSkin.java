// Stand-in for Minecraft's DefaultPlayerSkin, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), false);

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        return STEVE;
    }
}
