// Stand-in for Minecraft's DustParticleOptions, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
