// Stand-in for GeckoLib's PlayState, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
