// Stand-in for GeckoLib's GeoRenderProvider, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animatable.client;

public interface GeoRenderProvider {
}
