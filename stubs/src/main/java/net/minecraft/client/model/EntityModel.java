// Stand-in for Minecraft's EntityModel, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public class EntityModel<T extends Entity> {
}
