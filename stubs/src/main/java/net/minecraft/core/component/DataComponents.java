// Stand-in for Minecraft's DataComponents, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core.component;

public class DataComponents {
}
