// Stand-in for Minecraft's ItemEntity, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
