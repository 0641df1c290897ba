// Stand-in for Minecraft's LevelAccessor, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    RandomSource getRandom();

    boolean isClientSide();
}
