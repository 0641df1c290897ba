// Stand-in for Minecraft's ResourceKey, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.resources;

public class ResourceKey {
}
