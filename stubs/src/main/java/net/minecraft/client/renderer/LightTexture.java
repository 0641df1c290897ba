// Stand-in for Minecraft's LightTexture, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightTexture() {
    }
}
