// Stand-in for GeckoLib's AnimationState, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.constant.dataticket.DataTicket;

/** What a controller's handler sees each frame; the console host draws no frames and has no render data. */
public class AnimationState<T extends GeoAnimatable> {
    public <D> D getData(DataTicket<D> ticket) {
        return null;
    }

    public void setAnimation(RawAnimation animation) {
    }

    public PlayState setAndContinue(RawAnimation animation) {
        return PlayState.CONTINUE;
    }
}
