// Stand-in for Minecraft's HolderLookup, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core;

public interface HolderLookup {
}
