// Stand-in for Minecraft's BlockEntityType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.block.entity;

public class BlockEntityType {
}
