// Stand-in for Minecraft's MobEffectCategory, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
