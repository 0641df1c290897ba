// Stand-in for GeckoLib's AnimationController, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animation;

public class AnimationController {
}
