// Stand-in for GeckoLib's RawAnimation, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animation;

public class RawAnimation {
}
