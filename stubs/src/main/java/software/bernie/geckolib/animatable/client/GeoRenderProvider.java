// Stand-in for GeckoLib's GeoRenderProvider, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animatable.client;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface GeoRenderProvider {
    default BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
        return null;
    }
}
