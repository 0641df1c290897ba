// Stand-in for Tensura's ClientHelper, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.util.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ClientHelper {
    private ClientHelper() {
    }

    /** True when the local player is within {@code distance} of the entity. */
    public static boolean isInFirstViewDistance(Entity entity, double distance) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.distanceTo(entity) <= distance;
    }
}
