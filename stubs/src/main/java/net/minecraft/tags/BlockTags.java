// Stand-in for Minecraft's BlockTags, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LOGS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("logs"));
    public static final TagKey<Block> LEAVES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("leaves"));
    public static final TagKey<Block> PLANKS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("planks"));
    public static final TagKey<Block> BEDS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("beds"));

    private BlockTags() {
    }
}
