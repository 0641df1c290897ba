// Stand-in for GeckoLib's GeoEntity, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
}
