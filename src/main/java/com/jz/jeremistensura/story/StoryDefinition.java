/*
 * Defines a regular story and the readers that turn story JSON into typed values. parse reads the
 * top-level fields, and the package-level helpers are reused by Giant Story and conflict-rule
 * parsing. The readers throw IllegalArgumentException on a missing required or unknown value, and
 * the lists, sets and maps they return cannot be modified.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public record StoryDefinition(ResourceLocation id, String name, String description, StoryGrade grade,
                              Set<StoryCategory> categories, List<StoryObjective> objectives,
                              List<StoryEffectDefinition> effects, ResourceLocation titleReward,
                              Map<StoryCategory, Integer> fragmentRewards, Visibility visibility) {
    public enum Visibility { VISIBLE, HIDDEN_UNTIL_PROGRESS, SECRET }

    public static StoryDefinition parse(JsonObject object) {
        ResourceLocation id = requiredId(object, "id");
        StoryGrade grade = grade(object, "grade");
        Visibility visibility;
        // Visibility is optional, defaults to visible and is matched in any case.
        try {
            visibility = Visibility.valueOf(string(object, "visibility", "visible").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(id + ": unknown visibility");
        }
        // title_reward is optional; when absent the record holds null, and when present it must be
        // a valid id.
        ResourceLocation title = object.has("title_reward") ? requiredId(object, "title_reward") : null;
        return new StoryDefinition(id, string(object, "name", id.getPath()), string(object, "description", ""), grade,
                categories(object, "categories"), objectives(object, "objectives"), effects(object, "effects"), title,
                categoryCounts(object, "fragment_rewards"), visibility);
    }

    /**
     * An id without a namespace is placed in jeremis_tensura, so "first_blood" becomes
     * jeremis_tensura:first_blood; a missing, blank or unparsable value throws with the key and
     * raw text in the message.
     */
    public static ResourceLocation requiredId(JsonObject object, String key) {
        String raw = string(object, key, "");
        ResourceLocation id = raw.contains(":") ? ResourceLocation.tryParse(raw)
                : ResourceLocation.tryParse("jeremis_tensura:" + raw);
        if (raw.isBlank() || id == null) {
            throw new IllegalArgumentException("missing or invalid '" + key + "': '" + raw + "'");
        }
        return id;
    }

    /**
     * Missing keys, JSON null, arrays and objects all yield the fallback; any primitive, number or
     * boolean included, comes back as its string form.
     */
    public static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    static StoryGrade grade(JsonObject object, String key) {
        return StoryGrade.parse(string(object, key, ""))
                .orElseThrow(() -> new IllegalArgumentException("missing or unknown '" + key + "'"));
    }

    static Set<ResourceLocation> ids(JsonObject object, String key) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        if (object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                // Each array element is wrapped in a one-key object so requiredId can validate and
                // namespace it the same way as a top-level id; the linked set drops repeats and
                // keeps first-seen order.
                JsonObject wrapper = new JsonObject();
                wrapper.add(key, element);
                ids.add(requiredId(wrapper, key));
            }
        }
        return Collections.unmodifiableSet(ids);
    }

    static Set<StoryCategory> categories(JsonObject object, String key) {
        // An EnumSet drops repeated categories and iterates in enum order, not file order.
        Set<StoryCategory> categories = EnumSet.noneOf(StoryCategory.class);
        if (object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                categories.add(category(element.getAsString()));
            }
        }
        return Collections.unmodifiableSet(categories);
    }

    static Map<StoryCategory, Integer> categoryCounts(JsonObject object, String key) {
        Map<StoryCategory, Integer> counts = new EnumMap<>(StoryCategory.class);
        if (object.has(key)) {
            for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject(key).entrySet()) {
                // Keys are category names in any case; if two keys name the same category, the
                // later one overwrites the earlier.
                counts.put(category(entry.getKey()), entry.getValue().getAsInt());
            }
        }
        return Collections.unmodifiableMap(counts);
    }

    static List<StoryObjective> objectives(JsonObject object, String key) {
        List<StoryObjective> objectives = new ArrayList<>();
        Map<String, Integer> seen = new HashMap<>();
        if (object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                JsonObject objective = element.getAsJsonObject();
                // The second argument is how many objectives of the same type came before this
                // one: for types kill, kill, craft the indices are 0, 1, 0.
                objectives.add(StoryObjective.parse(objective, seen.merge(string(objective, "type", ""), 1, Integer::sum) - 1));
            }
        }
        return List.copyOf(objectives);
    }

    static List<StoryEffectDefinition> effects(JsonObject object, String key) {
        List<StoryEffectDefinition> effects = new ArrayList<>();
        if (object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                effects.add(StoryEffectDefinition.parse(element.getAsJsonObject()));
            }
        }
        return List.copyOf(effects);
    }

    private static StoryCategory category(String raw) {
        return StoryCategory.parse(raw).orElseThrow(() -> new IllegalArgumentException("unknown category '" + raw + "'"));
    }
}
