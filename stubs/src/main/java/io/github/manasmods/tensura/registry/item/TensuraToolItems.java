// Stand-in for Tensura's gear items, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Registers Tensura's high magisteel block (the Dokkaebi altar), the labyrinth barrier block (barred in the Returner world),
 * its metals' armour, weapons and tools (NPC Sponsor gifts and mystery boxes look them up) and the Moonlight and Dead End
 * Rainbow swords (Returner relics, Electrification training) under their ids.
 */
public final class TensuraToolItems {
    private TensuraToolItems() {
    }

    public static void init() {
        net.minecraft.world.level.block.Block magisteel = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("tensura", "high_magisteel_block"),
                new net.minecraft.world.level.block.Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", "high_magisteel_block"),
                new net.minecraft.world.item.BlockItem(magisteel, new Item.Properties()));
        net.minecraft.world.level.block.Block labyrinth = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("tensura", "labyrinth_barrier_block"),
                new net.minecraft.world.level.block.Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F)));
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", "labyrinth_barrier_block"),
                new net.minecraft.world.item.BlockItem(labyrinth, new Item.Properties()));
        for (String sword : List.of("moonlight", "dead_end_rainbow")) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", sword), new Item(new Item.Properties().stacksTo(1)));
        }
        for (String material : List.of("low_magisteel", "high_magisteel", "mithril", "orichalcum", "pure_magisteel", "adamantite", "hihiirokane")) {
            for (String piece : List.of("helmet", "chestplate", "leggings", "boots", "sword", "short_sword", "long_sword",
                    "great_sword", "katana", "kodachi", "odachi", "tachi", "scythe", "sickle", "spear", "axe", "pickaxe", "shovel", "hoe")) {
                Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", material + "_" + piece),
                        new Item(new Item.Properties().stacksTo(1)));
            }
        }
    }
}
