/*
 * Fixed set of story categories with a lowercase id and a capitalized display form, e.g. COMBAT
 * gives "combat" and "Combat".
 */
package com.jz.jeremistensura.story;

import java.util.Locale;
import java.util.Optional;

public enum StoryCategory {
    BETRAYAL, DESTRUCTION, MONSTER, SACRIFICE, LEADERSHIP, DIVINITY, MIRACLE, LAW, COMBAT, SURVIVAL, PROTECTION,
    HUNTING, EXPLORATION, CREATION, KNOWLEDGE, EVOLUTION, DOMAIN, SCENARIO, SPONSOR;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String display() {
        return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Parsing trims and ignores case, so " Combat " maps to COMBAT; null or an unmatched name
     * gives an empty result rather than an exception.
     */
    public static Optional<StoryCategory> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String key = raw.trim().toUpperCase(Locale.ROOT);
        for (StoryCategory category : values()) {
            if (category.name().equals(key)) {
                return Optional.of(category);
            }
        }
        return Optional.empty();
    }
}
