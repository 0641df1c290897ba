// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
