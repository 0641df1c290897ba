// Stand-in for Minecraft's NumberProvider, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot.providers.number;

public interface NumberProvider {
}
