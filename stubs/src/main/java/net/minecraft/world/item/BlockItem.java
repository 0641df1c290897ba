// Stand-in for Minecraft's BlockItem, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Puts the block where the context says, if that place can be replaced, and posts NeoForge's EntityPlaceEvent (a cancelled
     *  one takes the block back); uses up one item unless creative. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState previous = context.getLevel().getBlockState(context.getClickedPos());
        context.getLevel().setBlock(context.getClickedPos(), block.defaultBlockState(), 11);
        Player player = context.getPlayer();
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(
                context.getLevel(), context.getClickedPos(), block.defaultBlockState(), player)).isCanceled()) {
            context.getLevel().setBlock(context.getClickedPos(), previous, 11);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    public Block getBlock() {
        return block;
    }
}
