// Stand-in for the Architectury registrar that ManasCore hands out, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.api;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.RegistryBuilder;

/** A ManasCore registry: the vanilla-style registry that DeferredRegister fills, read by id. */
public final class ManasRegistry<T> {
    private final Registry<T> registry;

    public ManasRegistry(ResourceKey<Registry<T>> key) {
        this.registry = new RegistryBuilder<>(key).create();
    }

    /** "water_attack_resistance" as "Water Attack Resistance". */
    public static String displayName(ResourceLocation id) {
        StringBuilder name = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    public T get(ResourceLocation id) {
        return registry.get(id);
    }

    public Set<ResourceLocation> getIds() {
        return registry.keySet();
    }

    public ResourceLocation getKey(T value) {
        return registry.getKey(value);
    }

    public boolean contains(ResourceLocation id) {
        return registry.containsKey(id);
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        return Registry.register(registry, id, value);
    }

    /** Registers a host-library entry under the "tensura" namespace at once and hands it out as a supplier. */
    public <V extends T> Supplier<V> tensura(String path, V value) {
        register(ResourceLocation.fromNamespaceAndPath("tensura", path), value);
        return () -> value;
    }
}
