// Stand-in for Minecraft's BlockEntity, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
