// Stand-in for Minecraft's ResourceLocation, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.resources;

public class ResourceLocation {
}
