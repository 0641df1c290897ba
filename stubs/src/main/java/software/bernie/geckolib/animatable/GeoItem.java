// Stand-in for GeckoLib's GeoItem, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends SingletonGeoAnimatable {
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        return System.identityHashCode(stack);
    }

    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }
}
