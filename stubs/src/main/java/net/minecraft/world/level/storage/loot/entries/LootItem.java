// Stand-in for Minecraft's LootItem, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.level.ItemLike;

public final class LootItem {
    private LootItem() {
    }

    public static LootPoolEntryContainer.Builder lootTableItem(ItemLike item) {
        return new LootPoolEntryContainer.Builder(item.asItem());
    }
}
