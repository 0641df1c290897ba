// Stand-in for Minecraft's ResourceLocationArgument, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}
