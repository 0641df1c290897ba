// Stand-in for Minecraft's RegistryAccess, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The built-in registries, plus data-driven ones (dimensions, biomes, structures...) made empty on first use. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> builtIn = BuiltInRegistries.REGISTRY.get(key.location());
        if (builtIn != null) return (Registry<E>) builtIn;
        return (Registry<E>) Dynamic.REGISTRIES.computeIfAbsent(key.location(), id -> new MappedRegistry<>((ResourceKey) key));
    }

    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        // This is never empty here, because an unknown key gets a new empty registry. Minecraft
        // returns an empty Optional, and its registryOrThrow throws for a missing registry.
        return Optional.of(registryOrThrow(key));
    }

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return registryOrThrow(key);
    }

    final class Dynamic {
        private static final Map<ResourceLocation, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

        private Dynamic() {
        }
    }
}
