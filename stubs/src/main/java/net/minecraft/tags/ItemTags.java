// Stand-in for Minecraft's ItemTags, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.tags;

public class ItemTags {
}
