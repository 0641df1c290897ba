/*
 * Static table of Giant Story definitions by id: a reload swaps in a whole new map through
 * replace, and get and all then read that snapshot through the shared Definitions holder; a null
 * id yields an empty result.
 */
package com.jz.jeremistensura.story;

import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public final class GiantStoryRegistry {
    private static final Definitions<GiantStoryDefinition> DEFINITIONS = new Definitions<>();

    private GiantStoryRegistry() {
    }

    public static void replace(Map<ResourceLocation, GiantStoryDefinition> definitions) {
        DEFINITIONS.replace(definitions);
    }

    public static int size() {
        return DEFINITIONS.size();
    }

    public static Optional<GiantStoryDefinition> get(ResourceLocation id) {
        return DEFINITIONS.get(id);
    }

    public static Collection<GiantStoryDefinition> all() {
        return DEFINITIONS.all();
    }
}
