// Stand-in for Minecraft's BlockPosArgument, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}
