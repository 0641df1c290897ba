// Stand-in for Minecraft's CommandSourceStack, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands;

public class CommandSourceStack {
}
