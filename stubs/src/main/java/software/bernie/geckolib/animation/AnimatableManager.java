// Stand-in for GeckoLib's AnimatableManager, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animation;

public class AnimatableManager {
    public static class ControllerRegistrar {
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            return this;
        }
    }
}
