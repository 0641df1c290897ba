// Stand-in for Minecraft's LootPool, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot;

public class LootPool {
}
