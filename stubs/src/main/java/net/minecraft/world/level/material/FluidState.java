// Stand-in for Minecraft's FluidState, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.material;

/** No fluids flow in the stand-in world: every state is empty. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return true;
    }
}
