// Stand-in for Minecraft's EntityType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

public class EntityType {
}
