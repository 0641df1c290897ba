package com.jz.jeremistensura.story;

import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A set of loaded definitions by id, replaced as a whole on reload; backs the story registries.
 */
final class Definitions<T> {
    private volatile Map<ResourceLocation, T> byId = Map.of();

    void replace(Map<ResourceLocation, T> definitions) {
        byId = Collections.unmodifiableMap(new LinkedHashMap<>(definitions));
    }

    int size() {
        return byId.size();
    }

    Optional<T> get(ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id));
    }

    Collection<T> all() {
        return byId.values();
    }
}
