// Stand-in for GeckoLib's GeoItem, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animatable;

public interface GeoItem {
}
