/*
 * Static table of conflict rules between Giant Stories, replaced as a whole on reload, with a
 * lookup that finds the rule covering a given pair.
 */
package com.jz.jeremistensura.story;

import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public final class StoryConflictRegistry {
    private static final Definitions<StoryConflictRule> DEFINITIONS = new Definitions<>();

    private StoryConflictRegistry() {
    }

    public static void replace(Map<ResourceLocation, StoryConflictRule> definitions) {
        DEFINITIONS.replace(definitions);
    }

    public static int size() {
        return DEFINITIONS.size();
    }

    public static Optional<StoryConflictRule> get(ResourceLocation id) {
        return DEFINITIONS.get(id);
    }

    public static Collection<StoryConflictRule> all() {
        return DEFINITIONS.all();
    }

    /**
     * Returns the first rule, in the loaded map's order, whose two giant stories include both ids;
     * asking about a story against itself never matches.
     */
    public static Optional<StoryConflictRule> between(ResourceLocation giantA, ResourceLocation giantB) {
        return all().stream()
                .filter(rule -> !giantA.equals(giantB) && rule.giantStories().contains(giantA) && rule.giantStories().contains(giantB))
                .findFirst();
    }
}
