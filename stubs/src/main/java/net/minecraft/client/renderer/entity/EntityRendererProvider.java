// Stand-in for Minecraft's EntityRendererProvider, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider {
}
