// Stand-in for Minecraft's Items, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

/** The vanilla items the mod names or its shop lists, registered in BuiltInRegistries.ITEM. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(new FoodProperties(2, 1.2F, false))));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(new FoodProperties(8, 12.8F, false))));
    /**
     * Crying obsidian, like tnt below, is a plain item that places nothing, while in Minecraft
     * both are block items.
     */
    public static final Item CRYING_OBSIDIAN = register("crying_obsidian", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE).food(new FoodProperties(4, 9.6F, true))));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TNT = register("tnt", new Item(new Item.Properties()));
    public static final Item GOLD_BLOCK = register("gold_block", new BlockItem(net.minecraft.world.level.block.Blocks.GOLD_BLOCK, new Item.Properties()));
    public static final Item TORCH = register("torch", new BlockItem(net.minecraft.world.level.block.Blocks.TORCH, new Item.Properties()));
    /** Lights fire on the clicked face, as a placed block. */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new BlockItem(net.minecraft.world.level.block.Blocks.FIRE, new Item.Properties().stacksTo(1)));

    static {
        // All of these are plain items, so the debug stick, knowledge book and command block
        // minecart do nothing on use, unlike their special item classes in Minecraft.
        for (String id : java.util.List.of("apple", "iron_ingot", "gold_ingot", "emerald", "command_block_minecart", "debug_stick", "knowledge_book"))
            register(id, id.equals("apple") ? new Item(new Item.Properties().food(new FoodProperties(4, 2.4F, false))) : new Item(new Item.Properties()));
        java.util.List<String> blocks = new java.util.ArrayList<>(java.util.List.of("shulker_box", "command_block", "chain_command_block",
                "repeating_command_block", "structure_block", "structure_void", "jigsaw", "light", "end_portal_frame", "reinforced_deepslate",
                "barrier", "bedrock", "spawner", "trial_spawner"));
        for (String color : net.minecraft.world.level.block.Blocks.COLORS) blocks.addAll(java.util.List.of(color + "_bed", color + "_shulker_box"));
        for (String id : blocks)
            register(id, new BlockItem(BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(id)), new Item.Properties().stacksTo(id.endsWith("_bed") || id.endsWith("shulker_box") ? 1 : 64)));
        // Tools added here are plain items stacking to one, with no durability, attributes or
        // mining behaviour, unlike Minecraft's tiered tools.
        for (String tier : java.util.List.of("wooden", "stone", "golden", "iron", "diamond", "netherite"))
            for (String tool : java.util.List.of("sword", "axe", "pickaxe", "shovel", "hoe"))
                if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.withDefaultNamespace(tier + "_" + tool)))
                    register(tier + "_" + tool, new Item(new Item.Properties().stacksTo(1)));
    }

    private Items() {
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
