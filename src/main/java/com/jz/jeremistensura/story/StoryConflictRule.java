/*
 * Parses a conflict rule that pairs exactly two Giant Stories with per-event-type scores and an
 * authority value for the winner, failing with IllegalArgumentException on bad input.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public record StoryConflictRule(ResourceLocation id, Set<ResourceLocation> giantStories,
                                Map<StoryEventType, Integer> scores, int winnerAuthority) {
    public static StoryConflictRule parse(JsonObject object) {
        ResourceLocation id = StoryDefinition.requiredId(object, "id");
        Set<ResourceLocation> giants = StoryDefinition.ids(object, "giant_stories");
        // The ids are read into a set, so a repeated id collapses and ["a", "a"] fails here with
        // size one.
        if (giants.size() != 2) {
            throw new IllegalArgumentException(id + ": giant_stories must name two different Giant Stories");
        }
        Map<StoryEventType, Integer> scores = new EnumMap<>(StoryEventType.class);
        if (object.has("scores")) {
            for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("scores").entrySet()) {
                try {
                    // Event type keys match StoryEventType names in any case; scores is optional,
                    // the resulting map is unmodifiable, and winner_authority defaults to 0.
                    scores.put(StoryEventType.valueOf(entry.getKey().toUpperCase(Locale.ROOT)), entry.getValue().getAsInt());
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException(id + ": unknown event type '" + entry.getKey() + "'");
                }
            }
        }
        return new StoryConflictRule(id, giants, Collections.unmodifiableMap(scores),
                object.has("winner_authority") ? object.get("winner_authority").getAsInt() : 0);
    }
}
