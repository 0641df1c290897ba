// Stand-in for Minecraft's BuiltInRegistries, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
