// Stand-in for Minecraft's BlockPos, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core;

public class BlockPos {
}
