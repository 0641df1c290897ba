/*
 * Holds a Giant Story definition and builds it from one JSON object, reusing StoryDefinition's
 * field readers so that a missing id, or an unknown origin grade, category or effect type, fails
 * with IllegalArgumentException.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record GiantStoryDefinition(ResourceLocation id, String name, String description, StoryGrade originGrade,
                                   Set<ResourceLocation> requiredStories, Set<StoryCategory> categories,
                                   List<StoryObjective> conditions, Map<StoryCategory, Integer> awakeningCost,
                                   Map<StoryCategory, Integer> requiredCategoryCounts, int minimumContributors,
                                   boolean globalScenarioFormation, List<StoryEffectDefinition> effects) {
    /**
     * Only id and origin_grade are required; name falls back to the id's path, description to
     * empty, and absent lists and maps to empty ones.
     */
    public static GiantStoryDefinition parse(JsonObject object) {
        ResourceLocation id = StoryDefinition.requiredId(object, "id");
        // minimum_contributors is clamped to at least one, so 0 or -3 both become 1, and
        // global_scenario_formation is false unless present and true.
        return new GiantStoryDefinition(id, StoryDefinition.string(object, "name", id.getPath()),
                StoryDefinition.string(object, "description", ""), StoryDefinition.grade(object, "origin_grade"),
                StoryDefinition.ids(object, "required_stories"), StoryDefinition.categories(object, "categories"),
                StoryDefinition.objectives(object, "conditions"), StoryDefinition.categoryCounts(object, "awakening_cost"),
                StoryDefinition.categoryCounts(object, "required_category_counts"),
                object.has("minimum_contributors") ? Math.max(1, object.get("minimum_contributors").getAsInt()) : 1,
                object.has("global_scenario_formation") && object.get("global_scenario_formation").getAsBoolean(),
                StoryDefinition.effects(object, "effects"));
    }
}
