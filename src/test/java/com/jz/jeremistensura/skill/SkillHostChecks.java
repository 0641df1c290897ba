/*
 * Shared substring assertions and script lines for the skill tests.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Checks on what the player saw in a host run of a skill. */
final class SkillHostChecks {
    static final String PAID = "/jeremistensura admin startpaidservice";
    static final String WOLF = "spawn tensura:direwolf";

    private SkillHostChecks() {
    }

    /**
     * Each text is checked on its own, so its order in the output is not tested. A failure prints
     * the whole transcript.
     */
    static void sees(String out, String... expected) {
        for (String text : expected) {
            assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
        }
    }

    static void neverSees(String out, String text) {
        assertFalse(out.contains(text), "did not expect \"" + text + "\" in:\n" + out);
    }
}
