// Stand-in for Minecraft's Tag, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.nbt;

public interface Tag {
}
