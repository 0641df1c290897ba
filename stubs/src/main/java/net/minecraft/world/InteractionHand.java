// Stand-in for Minecraft's InteractionHand, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
