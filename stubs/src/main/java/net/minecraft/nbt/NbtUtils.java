// Stand-in for Minecraft's NbtUtils, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Block states to and from NBT; the stand-in's states have no properties, so only the block's name is kept. */
public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        return tag;
    }

    /** The named block's state; air when the name is missing or unknown. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // A malformed name gives air here; Minecraft's parse throws.
        ResourceLocation name = ResourceLocation.tryParse(tag.getString("Name"));
        if (name == null) return Blocks.AIR.defaultBlockState();
        return blocks.get(ResourceKey.create(Registries.BLOCK, name))
                .map(holder -> holder.value().defaultBlockState())
                .orElse(Blocks.AIR.defaultBlockState());
    }
}
