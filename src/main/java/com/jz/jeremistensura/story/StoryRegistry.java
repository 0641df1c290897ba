/*
 * Gives static access to a single shared Definitions store of stories, forwarding replacement,
 * counting, lookup by id and listing to it.
 */
package com.jz.jeremistensura.story;

import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public final class StoryRegistry {
    /**
     * Created once when the class loads and never reassigned, so every caller of these methods
     * reaches the same store.
     */
    private static final Definitions<StoryDefinition> DEFINITIONS = new Definitions<>();

    private StoryRegistry() {
    }

    public static void replace(Map<ResourceLocation, StoryDefinition> definitions) {
        DEFINITIONS.replace(definitions);
    }

    public static int size() {
        return DEFINITIONS.size();
    }

    public static Optional<StoryDefinition> get(ResourceLocation id) {
        return DEFINITIONS.get(id);
    }

    public static Collection<StoryDefinition> all() {
        return DEFINITIONS.all();
    }
}
