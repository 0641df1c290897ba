// Stand-in for GeckoLib's DefaultedItemGeoModel, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

/** Resolves {@code ns:name} to geo/item/name.geo.json, textures/item/name.png and animations/item/name.animation.json. */
public class DefaultedItemGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation asset;

    public DefaultedItemGeoModel(ResourceLocation asset) {
        this.asset = asset;
    }

    private ResourceLocation path(String prefix, String suffix) {
        return ResourceLocation.fromNamespaceAndPath(asset.getNamespace(), prefix + asset.getPath() + suffix);
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return path("geo/item/", ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return path("textures/item/", ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return path("animations/item/", ".animation.json");
    }
}
