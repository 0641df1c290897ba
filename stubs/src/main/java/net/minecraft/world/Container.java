// Stand-in for Minecraft's Container, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world;

public interface Container {
}
