/*
 * Builds one story objective from its JSON entry, requiring a type, raising any amount below 1 to
 * 1 and defaulting unique to false and the key from the type.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;

public record StoryObjective(String type, String key, int amount, JsonObject config, boolean unique) {
    public static StoryObjective parse(JsonObject object, int index) {
        String type = StoryDefinition.string(object, "type", "");
        if (type.isBlank()) {
            throw new IllegalArgumentException("objective " + index + " has no type");
        }
        int amount = object.has("amount") ? Math.max(1, object.get("amount").getAsInt()) : 1;
        boolean unique = object.has("unique") && object.get("unique").getAsBoolean();
        // The first objective's key is its type alone; later ones add the index, so a kill_boss at
        // index 2 gets kill_boss_2.
        String key = StoryDefinition.string(object, "key", index == 0 ? type : type + "_" + index);
        return new StoryObjective(type, key, amount, object.deepCopy(), unique);
    }
}
