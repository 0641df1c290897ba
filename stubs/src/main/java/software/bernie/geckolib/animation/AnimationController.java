// Stand-in for GeckoLib's AnimationController, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** Nothing is animated on the console host: the controller only has the shape the mod builds. */
public class AnimationController<T extends GeoAnimatable> {
    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
    }

    /**
     * Stores nothing, unlike GeckoLib, which registers the trigger.
     */
    public AnimationController<T> triggerableAnim(String triggerName, RawAnimation animation) {
        return this;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
