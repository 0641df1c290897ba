// Stand-in for Minecraft's MobEffects, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.effect;

public class MobEffects {
}
