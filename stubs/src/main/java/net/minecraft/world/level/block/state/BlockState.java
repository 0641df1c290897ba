// Stand-in for Minecraft's BlockState, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.block.state;

public class BlockState {
}
