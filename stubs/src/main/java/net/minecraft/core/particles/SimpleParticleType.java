// Stand-in for Minecraft's SimpleParticleType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
