// Stand-in for Minecraft's LootPoolEntryContainer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.Item;

/** One weighted entry of a loot pool: an item, or nothing when the item is null. */
public record LootPoolEntryContainer(Item item, int weight) {
    public static class Builder {
        private final Item item;
        private int weight = 1;

        public Builder(Item item) {
            this.item = item;
        }

        public Builder setWeight(int weight) {
            this.weight = weight;
            return this;
        }

        public LootPoolEntryContainer build() {
            return new LootPoolEntryContainer(item, weight);
        }
    }
}
