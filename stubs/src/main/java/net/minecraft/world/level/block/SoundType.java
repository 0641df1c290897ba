// Stand-in for Minecraft's SoundType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.block;

public record SoundType(float volume, float pitch) {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F);
    public static final SoundType SOUL_SOIL = new SoundType(1.0F, 1.0F);
}
