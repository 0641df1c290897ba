// Stand-in for Minecraft's InteractionResult, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world;

public enum InteractionResult {
}
