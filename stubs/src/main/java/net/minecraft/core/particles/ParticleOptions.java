// Stand-in for Minecraft's ParticleOptions, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
