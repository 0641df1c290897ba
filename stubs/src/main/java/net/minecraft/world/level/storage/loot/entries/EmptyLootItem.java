// Stand-in for Minecraft's EmptyLootItem, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot.entries;

public class EmptyLootItem {
}
