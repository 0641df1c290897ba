// Stand-in for Minecraft's InteractionResultHolder, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world;

public class InteractionResultHolder {
}
