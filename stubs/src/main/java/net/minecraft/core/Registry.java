// Stand-in for Minecraft's Registry, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries by id (see {@link MappedRegistry}); every registry is listed in BuiltInRegistries.REGISTRY or RegistryAccess. */
public interface Registry<T> extends Iterable<T> {
    /**
     * A repeated id follows register below; Minecraft's registries throw on one instead.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.register(id, value);
    }

    /** Adds an entry; a second entry under the same id replaces the first. */
    Holder.Reference<T> register(ResourceLocation id, T value);

    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    Optional<T> getOptional(ResourceLocation id);

    Optional<T> getOptional(ResourceKey<T> key);

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    boolean containsKey(ResourceLocation id);

    boolean containsKey(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    Holder<T> wrapAsHolder(T value);

    default HolderGetter<T> asLookup() {
        return this::getHolder;
    }

    Stream<Holder.Reference<T>> holders();

    Stream<T> stream();

    int size();
}
