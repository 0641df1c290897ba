/*
 * Holds one story effect as its type, a stacking mode and a copy of its full JSON, which effect
 * code reads through value or its own keys.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public record StoryEffectDefinition(String type, Stacking stacking, JsonObject config) {
    public enum Stacking { ADDITIVE, MULTIPLICATIVE, HIGHEST_ONLY, LOWEST_ONLY, NON_STACKING }

    /**
     * Only a JSON number counts, so "value": "2" as a string or a missing key returns the
     * fallback.
     */
    public double value(double fallback) {
        JsonElement value = config.get("value");
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        return value.getAsDouble();
    }

    public static StoryEffectDefinition parse(JsonObject object) {
        String type = StoryDefinition.string(object, "type", "");
        // The type must already be known to StoryEffectRegistry; stacking defaults to additive in
        // any case, and the whole object is deep-copied so the stored config is separate from the
        // parsed JSON.
        if (!StoryEffectRegistry.isKnown(type)) {
            throw new IllegalArgumentException("unknown effect type '" + type + "'");
        }
        Stacking stacking;
        try {
            stacking = Stacking.valueOf(StoryDefinition.string(object, "stacking", "additive").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("unknown stacking of effect '" + type + "'");
        }
        return new StoryEffectDefinition(type, stacking, object.deepCopy());
    }
}
