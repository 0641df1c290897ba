// Stand-in for Minecraft's PushReaction, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
