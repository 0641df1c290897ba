// Stand-in for Minecraft's EmptyLootItem, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot.entries;

public final class EmptyLootItem {
    private EmptyLootItem() {
    }

    public static LootPoolEntryContainer.Builder emptyItem() {
        return new LootPoolEntryContainer.Builder(null);
    }
}
