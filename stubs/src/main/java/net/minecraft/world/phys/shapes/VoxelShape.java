// Stand-in for Minecraft's VoxelShape, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A block's shape: empty, or one box in block-local coordinates. */
public final class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

}
