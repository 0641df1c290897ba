// Stand-in for GeckoLib's GeoEntityRenderer, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer {
}
