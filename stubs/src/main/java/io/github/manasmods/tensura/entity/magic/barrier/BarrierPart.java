// Stand-in for Tensura's BarrierPart, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.magic.barrier;

/** One piece of a multi-part barrier. */
public class BarrierPart {
    public final BarrierEntity parent;

    public BarrierPart(BarrierEntity parent) {
        this.parent = parent;
    }
}
