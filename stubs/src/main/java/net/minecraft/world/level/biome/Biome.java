// Stand-in for Minecraft's Biome, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** The stand-in world has one biome, minecraft:plains, in the biome registry. */
public class Biome {
    private static Holder<Biome> plains;

    public static synchronized Holder<Biome> plains() {
        if (plains == null) {
            plains = Registry.registerForHolder(RegistryAccess.BUILTIN.registryOrThrow(Registries.BIOME), ResourceLocation.withDefaultNamespace("plains"), new Biome());
        }
        return plains;
    }
}
