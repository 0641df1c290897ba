// Stand-in for Minecraft's MobEffectInstance, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
