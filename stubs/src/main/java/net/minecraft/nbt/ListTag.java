// Stand-in for Minecraft's ListTag, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.nbt;

public class ListTag {
}
