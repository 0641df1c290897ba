// Stand-in for Minecraft's LootItemRandomChanceCondition, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot.predicates;

public record LootItemRandomChanceCondition(float probability) implements LootItemCondition {
    public static LootItemCondition.Builder randomChance(float probability) {
        return () -> new LootItemRandomChanceCondition(probability);
    }
}
