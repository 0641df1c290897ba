// Stand-in for NeoForge's RegistryBuilder, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Makes a new registry and adds it to the root registry, where DeferredRegister and the host's RegisterEvent find it. */
public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> key;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public Registry<T> create() {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        // NeoForge adds it only through NewRegistryEvent.
        Registry.register(BuiltInRegistries.REGISTRY, key.location(), registry);
        return registry;
    }
}
