// Stand-in for Minecraft's OverlayTexture, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0xA0000;

    private OverlayTexture() {
    }
}
