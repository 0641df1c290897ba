// Stand-in for Minecraft's DamageSource, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.damagesource;

public class DamageSource {
}
