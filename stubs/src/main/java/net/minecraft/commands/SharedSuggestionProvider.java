// Stand-in for Minecraft's SharedSuggestionProvider, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
