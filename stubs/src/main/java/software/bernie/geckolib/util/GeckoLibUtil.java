// Stand-in for GeckoLib's GeckoLibUtil, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    /**
     * The animatable is ignored here, unlike GeckoLib, which picks the cache type from it.
     */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return new AnimatableInstanceCache();
    }
}
