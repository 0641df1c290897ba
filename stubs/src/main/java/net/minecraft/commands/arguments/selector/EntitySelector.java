// Stand-in for Minecraft's EntitySelector, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands.arguments.selector;

public class EntitySelector {
}
