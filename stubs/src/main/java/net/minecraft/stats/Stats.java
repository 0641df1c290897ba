// Stand-in for Minecraft's Stats, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.stats;

public class Stats {
}
