// Stand-in for Minecraft's Blocks, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks the mod names or its shop lists (with beds and shulker boxes of every colour), registered in BuiltInRegistries.BLOCK. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission().replaceable(), true));
    /**
     * Many blocks here share strength 2.0 with resistance 6.0, so their hardness and blast
     * resistance differ from Minecraft's, as for bamboo, beacon, cactus, spawner or respawn
     * anchor.
     */
    public static final Block BAMBOO = register("bamboo", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F)));
    public static final Block BEACON = register("beacon", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F)));
    public static final Block BONE_BLOCK = register("bone_block", new Block(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block CACTUS = register("cactus", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block CAMPFIRE = register("campfire", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block CRIMSON_PLANKS = register("crimson_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block EMERALD_BLOCK = register("emerald_block", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().noCollission().replaceable().instabreak()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block LILY_PAD = register("lily_pad", new Block(BlockBehaviour.Properties.of().instabreak()));
    public static final Block LIME_CONCRETE = register("lime_concrete", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block RED_CONCRETE = register("red_concrete", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block SPAWNER = register("spawner", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block TORCH = register("torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block TRIAL_SPAWNER = register("trial_spawner", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block WALL_TORCH = register("wall_torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    /**
     * Water and lava are plain blocks here with no fluid behaviour, and their states report an
     * empty fluid state, unlike Minecraft's liquid blocks.
     */
    public static final Block WATER = register("water", new Block(BlockBehaviour.Properties.of().noCollission().replaceable().strength(100.0F)));
    public static final Block LAVA = register("lava", new Block(BlockBehaviour.Properties.of().noCollission().replaceable().strength(100.0F)));
    public static final Block WHITE_BANNER = register("white_banner", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));

    /** The sixteen dye colours of beds and shulker boxes (Items registers their block items). */
    public static final java.util.List<String> COLORS = java.util.List.of("white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");

    static {
        register("shulker_box", new ShulkerBoxBlock(BlockBehaviour.Properties.of().strength(2.0F)));
        for (String color : COLORS) {
            // Beds are plain blocks here, not Minecraft's bed blocks, so they have no sleeping or
            // respawn behaviour.
            register(color + "_bed", new Block(BlockBehaviour.Properties.of().strength(0.2F)));
            register(color + "_shulker_box", new ShulkerBoxBlock(BlockBehaviour.Properties.of().strength(2.0F)));
        }
        for (String id : java.util.List.of("command_block", "chain_command_block", "repeating_command_block", "structure_block", "jigsaw",
                "end_portal_frame", "reinforced_deepslate")) {
            // Reinforced deepslate is made unbreakable here along with the others, unlike
            // Minecraft, where it has hardness 55.
            register(id, new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F)));
        }
        for (String id : java.util.List.of("structure_void", "light")) {
            register(id, new Block(BlockBehaviour.Properties.of().noCollission().replaceable().strength(-1.0F, 3_600_000.0F)));
        }
    }

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
