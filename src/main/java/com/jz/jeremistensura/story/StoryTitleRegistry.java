/*
 * Static front for one shared Definitions store of story titles; each method hands its call
 * straight to that store.
 */
package com.jz.jeremistensura.story;

import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public final class StoryTitleRegistry {
    /**
     * Created once when the class loads and never reassigned, so all callers share this one store.
     */
    private static final Definitions<StoryTitleDefinition> DEFINITIONS = new Definitions<>();

    private StoryTitleRegistry() {
    }

    public static void replace(Map<ResourceLocation, StoryTitleDefinition> definitions) {
        DEFINITIONS.replace(definitions);
    }

    public static int size() {
        return DEFINITIONS.size();
    }

    public static Optional<StoryTitleDefinition> get(ResourceLocation id) {
        return DEFINITIONS.get(id);
    }

    public static Collection<StoryTitleDefinition> all() {
        return DEFINITIONS.all();
    }
}
