// Stand-in for Minecraft's OwnableEntity, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
