// Stand-in for Minecraft's BlockPlaceContext, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** Where a block goes: the clicked block if it can be replaced, otherwise its neighbour on the clicked face. */
public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getPlayer(), context.getHand(), context.getHitResult());
        this.replaceClicked = getLevel().getBlockState(getHitResult().getBlockPos()).canBeReplaced();
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? getHitResult().getBlockPos() : getHitResult().getBlockPos().relative(getClickedFace());
    }

    public boolean canPlace() {
        return getLevel().getBlockState(getClickedPos()).canBeReplaced();
    }
}
