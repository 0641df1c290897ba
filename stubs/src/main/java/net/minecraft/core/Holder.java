// Stand-in for Minecraft's Holder, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core;

public interface Holder {
}
