// Stand-in for Minecraft's RenderType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private RenderType() {
    }

    /**
     * The texture is ignored here, unlike Minecraft, which binds it.
     */
    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType();
    }
}
