// Stand-in for Minecraft's Mth, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.util;

public class Mth {
}
