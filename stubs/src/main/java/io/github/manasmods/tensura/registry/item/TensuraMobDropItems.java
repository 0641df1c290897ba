// Stand-in for Tensura's TensuraMobDropItems, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.item;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class TensuraMobDropItems {
    public static final Supplier<Item> ELEMENTAL_ESSENCE = register("elemental_essence");
    public static final Supplier<Item> DRAGON_ESSENCE = register("dragon_essence");

    private TensuraMobDropItems() {
    }

    public static void init() {
    }

    private static Supplier<Item> register(String path) {
        Item item = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", path), new Item(new Item.Properties()));
        return () -> item;
    }
}
