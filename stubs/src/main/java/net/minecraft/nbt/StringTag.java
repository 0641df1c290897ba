// Stand-in for Minecraft's StringTag, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.nbt;

public class StringTag {
}
