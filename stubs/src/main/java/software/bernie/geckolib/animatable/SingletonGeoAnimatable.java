// Stand-in for GeckoLib's SingletonGeoAnimatable, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

/** Animations are only drawn by a client, so registering and triggering them does nothing on the console host. */
public interface SingletonGeoAnimatable extends GeoAnimatable {
    static void registerSyncedAnimatable(GeoAnimatable animatable) {
    }

    default void triggerAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) {
    }
}
