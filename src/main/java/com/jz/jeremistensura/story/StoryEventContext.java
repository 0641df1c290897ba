/*
 * Carries one story event as an immutable value: callers start from builder with the event type
 * and player, set only the fields that event needs, and call build, which copies the text and flag
 * maps and stamps the player's current game time. Readers then get null for unset entity, id,
 * grade and contributor fields, 0 for unset numbers, an empty string for unset texts and the
 * unique key, and false for unset flags.
 */
package com.jz.jeremistensura.story;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One story-relevant event of a player, handed to the objective dispatcher.
 */
public final class StoryEventContext {
    private final StoryEventType type;
    private final ServerPlayer player;
    private final Entity target;
    private final Entity source;
    private final double value;
    private final double secondaryValue;
    private final ResourceLocation resourceId;
    private final ResourceLocation relatedId;
    private final String uniqueKey;
    private final String grade;
    private final Map<String, String> texts;
    private final Map<String, Boolean> flags;
    private final UUID contributor;
    /**
     * Taken from the player's level when the context is built, so it records the tick of
     * construction.
     */
    private final long gameTime;

    private StoryEventContext(Builder builder) {
        this.type = builder.type;
        this.player = builder.player;
        this.target = builder.target;
        this.source = builder.source;
        this.value = builder.value;
        this.secondaryValue = builder.secondaryValue;
        this.resourceId = builder.resourceId;
        this.relatedId = builder.relatedId;
        this.uniqueKey = builder.uniqueKey;
        this.grade = builder.grade;
        // The copies keep later builder changes from reaching a built context; Map.copyOf also
        // rejects null keys, so a null key passed to text or flag fails here.
        this.texts = Map.copyOf(builder.texts);
        this.flags = Map.copyOf(builder.flags);
        this.contributor = builder.contributor;
        // The player is required: building with a null player throws here.
        this.gameTime = builder.player.level().getGameTime();
    }

    public static Builder builder(StoryEventType type, ServerPlayer player) {
        return new Builder(type, player);
    }

    public StoryEventType type() {
        return type;
    }

    public ServerPlayer player() {
        return player;
    }

    public Entity target() {
        return target;
    }

    public Entity source() {
        return source;
    }

    public double value() {
        return value;
    }

    public double secondaryValue() {
        return secondaryValue;
    }

    public ResourceLocation resourceId() {
        return resourceId;
    }

    public ResourceLocation relatedId() {
        return relatedId;
    }

    public String uniqueKey() {
        return uniqueKey;
    }

    public String grade() {
        return grade;
    }

    /**
     * Unset keys read as an empty string, so callers need no null check.
     */
    public String text(String key) {
        return texts.getOrDefault(key, "");
    }

    /**
     * Unset flags read as false, so a flag set to false and one never set look the same.
     */
    public boolean flag(String key) {
        return flags.getOrDefault(key, false);
    }

    public UUID contributor() {
        return contributor;
    }

    public long gameTime() {
        return gameTime;
    }

    public static final class Builder {
        private final StoryEventType type;
        private final ServerPlayer player;
        private Entity target;
        private Entity source;
        private double value;
        private double secondaryValue;
        private ResourceLocation resourceId;
        private ResourceLocation relatedId;
        /**
         * Starts empty and unique stores null as empty, so uniqueKey() is never null.
         */
        private String uniqueKey = "";
        private String grade;
        private final Map<String, String> texts = new HashMap<>();
        private final Map<String, Boolean> flags = new HashMap<>();
        private UUID contributor;

        private Builder(StoryEventType type, ServerPlayer player) {
            this.type = type;
            this.player = player;
        }

        public Builder target(Entity target) {
            this.target = target;
            return this;
        }

        public Builder source(Entity source) {
            this.source = source;
            return this;
        }

        public Builder value(double value) {
            this.value = value;
            return this;
        }

        public Builder secondaryValue(double secondaryValue) {
            this.secondaryValue = secondaryValue;
            return this;
        }

        public Builder resource(ResourceLocation resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public Builder related(ResourceLocation relatedId) {
            this.relatedId = relatedId;
            return this;
        }

        public Builder unique(String uniqueKey) {
            this.uniqueKey = uniqueKey == null ? "" : uniqueKey;
            return this;
        }

        public Builder grade(String grade) {
            this.grade = grade;
            return this;
        }

        public Builder text(String key, String text) {
            // Null text is skipped rather than stored, since the immutable copy made in build
            // would reject a null value; the key then reads as empty.
            if (text != null) {
                texts.put(key, text);
            }
            return this;
        }

        public Builder flag(String key, boolean flag) {
            flags.put(key, flag);
            return this;
        }

        public Builder contributor(UUID contributor) {
            this.contributor = contributor;
            return this;
        }

        /**
         * A builder can be built more than once; each context gets its own copies of the maps and
         * its own game time.
         */
        public StoryEventContext build() {
            return new StoryEventContext(this);
        }
    }
}
