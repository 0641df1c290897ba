// Stand-in for Minecraft's WorldBorder, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public double getSize() {
        return 59_999_968.0D;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return Math.abs(pos.getX() + 0.5D) < getSize() / 2 && Math.abs(pos.getZ() + 0.5D) < getSize() / 2;
    }
}
