// Stand-in for Minecraft's LootTable, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot;

import java.util.List;

public record LootTable(List<LootPool> pools) {
}
