// Stand-in for GeckoLib's AnimatableInstanceCache, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
