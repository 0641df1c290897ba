/*
 * Lists the Cursed Energy types, each pairing a display label with the name of its Advanced
 * Domain, and turns free text back into a type. All text lookups go through parse, which returns
 * an empty result rather than throwing on unknown input.
 */
package com.jz.jeremistensura.domain;

import java.util.Locale;
import java.util.Optional;

/** A player's Cursed Energy type; every type but Neutral unlocks its own Advanced Domain. */
public enum CursedEnergyType {
    NEUTRAL("Neutral", "Empty Domain"),
    BLAZING("Blazing", "Cinder Cathedral"),
    UMBRAL("Umbral", "Court of Endless Shadows"),
    STORM("Storm", "Throne of the Tempest"),
    CRIMSON("Crimson", "Blood Moon Crucible"),
    REFLECTIVE("Reflective", "Palace of Broken Mirrors"),
    GRAVITATIONAL("Gravitational", "Grave of Falling Stars"),
    SPIRITUAL("Spiritual", "Mausoleum of Silent Souls");

    private final String display;
    private final String domainName;

    CursedEnergyType(String display, String domainName) {
        this.display = display;
        this.domainName = domainName;
    }

    public String display() {
        return display;
    }

    public String domainName() {
        return domainName;
    }

    public boolean hasAdvancedDomain() {
        return this != NEUTRAL;
    }

    /**
     * Trims the text and upper-cases it with the root locale before calling valueOf, so " blazing
     * " yields BLAZING. Null, blank or unmatched text gives an empty Optional, because the
     * IllegalArgumentException from valueOf is caught.
     */
    public static Optional<CursedEnergyType> parse(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        try {
            return Optional.of(valueOf(raw.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
