// Stand-in for GeckoLib's BakedGeoModel, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
