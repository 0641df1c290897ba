// Stand-in for Minecraft's Entity, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

public class Entity {
}
