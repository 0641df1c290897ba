// Stand-in for Minecraft's LootItemRandomChanceCondition, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot.predicates;

public class LootItemRandomChanceCondition {
}
