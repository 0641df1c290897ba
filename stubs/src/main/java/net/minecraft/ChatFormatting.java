// Stand-in for Minecraft's ChatFormatting, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft;

public enum ChatFormatting {
}
