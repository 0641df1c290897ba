// Stand-in for Tensura's consumable items, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.item;

import io.github.manasmods.tensura.item.misc.ResetScrollItem;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Tensura's reset scrolls (sold in the mod's shop). */
public final class TensuraConsumableItems {
    public static final Supplier<Item> CHARACTER_RESET_SCROLL = register("character_reset_scroll", ResetScrollItem.Type.CHARACTER);
    public static final Supplier<Item> RACE_RESET_SCROLL = register("race_reset_scroll", ResetScrollItem.Type.RACE);
    public static final Supplier<Item> SKILL_RESET_SCROLL = register("skill_reset_scroll", ResetScrollItem.Type.SKILL);

    private TensuraConsumableItems() {
    }

    public static void init() {
    }

    private static Supplier<Item> register(String path, ResetScrollItem.Type type) {
        Item item = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", path),
                new ResetScrollItem(type, new Item.Properties()));
        return () -> item;
    }
}
