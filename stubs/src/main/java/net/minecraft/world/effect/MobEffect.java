// Stand-in for Minecraft's MobEffect, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.effect;

public class MobEffect {
}
