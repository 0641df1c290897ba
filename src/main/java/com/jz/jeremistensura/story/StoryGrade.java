/*
 * Ranks stories in four grades, each with a display label and separate fragment counts for normal
 * and Giant stories, and maps loose text onto a grade.
 */
package com.jz.jeremistensura.story;

import java.util.Locale;
import java.util.Optional;

public enum StoryGrade {
    HISTORICAL("Historical", 10, 10),
    LEGENDARY("Legendary", 25, 25),
    QUASI_MYTHICAL("Quasi-Mythical", 50, 50),
    MYTHICAL("Mythical", 100, 100);

    private final String display;
    private final int fragments;
    private final int giantFragments;

    StoryGrade(String display, int fragments, int giantFragments) {
        this.display = display;
        this.fragments = fragments;
        this.giantFragments = giantFragments;
    }

    public String display() {
        return display;
    }

    public String giantDisplay() {
        return display + " Giant Story";
    }

    public int power() {
        // Follows declaration order, so HISTORICAL gives 0 and MYTHICAL 3; reordering the
        // constants changes every power.
        return ordinal();
    }

    public StoryGrade storyGrade() {
        return this;
    }

    public int fragmentRequirement(boolean giant) {
        return giant ? giantFragments : fragments;
    }

    public static Optional<StoryGrade> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Trimming, lower-casing and turning hyphens and spaces into underscores makes "
        // Quasi-Mythical " and "quasi mythical" both read quasi_mythical.
        String key = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (key) {
            case "historical" -> Optional.of(HISTORICAL);
            // narrative and myth are extra accepted names; text that matches no case gives an
            // empty result, not an error.
            case "legendary", "narrative" -> Optional.of(LEGENDARY);
            case "quasi_mythical" -> Optional.of(QUASI_MYTHICAL);
            case "mythical", "myth" -> Optional.of(MYTHICAL);
            default -> Optional.empty();
        };
    }
}
