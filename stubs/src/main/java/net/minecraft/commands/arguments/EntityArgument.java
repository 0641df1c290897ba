// Stand-in for Minecraft's EntityArgument, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
