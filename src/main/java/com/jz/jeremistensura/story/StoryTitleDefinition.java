/*
 * Parses a title from JSON: the id is required, the name falls back to the id's path, the
 * description to empty text, secret to false, and effects are read from the effects field.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

import java.util.List;

public record StoryTitleDefinition(ResourceLocation id, String name, String description, boolean secret,
                                   List<StoryEffectDefinition> effects) {
    public static StoryTitleDefinition parse(JsonObject object) {
        ResourceLocation id = StoryDefinition.requiredId(object, "id");
        return new StoryTitleDefinition(id, StoryDefinition.string(object, "name", id.getPath()),
                StoryDefinition.string(object, "description", ""),
                object.has("secret") && object.get("secret").getAsBoolean(), StoryDefinition.effects(object, "effects"));
    }
}
