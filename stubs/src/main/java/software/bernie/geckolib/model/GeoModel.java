// Stand-in for GeckoLib's GeoModel, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.model;

public class GeoModel {
}
