// Stand-in for Minecraft's LootItemCondition, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot.predicates;

public interface LootItemCondition {
    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
