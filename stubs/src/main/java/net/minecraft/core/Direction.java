// Stand-in for Minecraft's Direction, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core;

public enum Direction {
}
