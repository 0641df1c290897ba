// Stand-in for Minecraft's TagKey, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.tags;

public class TagKey {
}
