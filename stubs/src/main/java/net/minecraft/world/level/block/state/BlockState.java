// Stand-in for Minecraft's BlockState, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block's state: here just its block (no block-state properties). */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(BuiltInRegistries.BLOCK.getKey(block));
    }

    public boolean isAir() {
        return block.isAirBlock();
    }

    public boolean canBeReplaced() {
        return isAir() || block.properties().replaceable;
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void entityInside(Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
        block.entityInside(this, level, pos, entity);
    }

    public boolean blocksMotion() {
        return !isAir() && block.properties().hasCollision;
    }

    public FluidState getFluidState() {
        // Always empty, even for water and lava, unlike Minecraft.
        return FluidState.EMPTY;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Every colliding block gets a full cube, unlike Minecraft, where the shape depends on the
        // block, as for beds or cactus.
        return isAir() || !block.properties().hasCollision ? Shapes.empty() : Shapes.block();
    }

    public int getLightEmission() {
        return block.properties().lightEmission.applyAsInt(this);
    }

    public PushReaction getPistonPushReaction() {
        return block.properties().pushReaction;
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
