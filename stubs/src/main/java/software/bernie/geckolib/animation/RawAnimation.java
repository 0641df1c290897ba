// Stand-in for GeckoLib's RawAnimation, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animation;

public final class RawAnimation {
    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animation) {
        return this;
    }

    public RawAnimation thenLoop(String animation) {
        return this;
    }

    public RawAnimation thenPlayAndHold(String animation) {
        return this;
    }
}
