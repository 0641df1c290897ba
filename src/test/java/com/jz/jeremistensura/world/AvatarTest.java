/*
 * Drives the Host script runner through making an Avatar body, sealing the learned Rulebook inside
 * it, dismissing it, waiting out the cooldown, and then losing a second Avatar to the owner's
 * death, before checking the transcript text.
 */
package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class AvatarTest {
    @Test
    void anAvatarIsMadeHoldsASealedSkillAndReturnsItWhenDismissedOrWhenTheOwnerDies() {
        // "sneak on" followed by "press avatar 1" dismisses the first Avatar, which starts the 60
        // s cooldown; at 20 ticks a second that is 1200 ticks, so "tick 1201" just clears it
        // before the second Avatar is made, and "die" ends it.
        String out = Host.run("learn avatar", "learn rulebook", "tick 5", "press avatar 1", "press avatar 0",
                "press avatar 1", "click 0", "click 1", "press rulebook 0", "sneak on", "press avatar 1", "sneak off",
                "press avatar 0", "tick 1201", "press avatar 0", "press avatar 1", "click 0", "click 1", "die",
                "sneak on", "press avatar 1", "press avatar 3");
        for (String text : new String[] {"Look at one of your unconscious Avatar bodies.", "An unconscious Avatar body takes shape.",
                "Choose an appearance", "0. Player - Appearance", "1. Rulebook - jeremis_tensura:rulebook",
                "Player awakens as your loyal Avatar, holding Rulebook.", "You have not learned jeremis_tensura:rulebook.",
                "Your Avatar dissolves.", "Avatar is on cooldown (60s).", "Look at one of your Avatars to dismiss it."}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
        // The Avatar skill's raw id must never leak into the output; only the Rulebook's id is
        // listed.
        assertFalse(out.contains("jeremis_tensura:avatar"), out);
        // A split limit of -1 keeps trailing empty pieces, so pieces minus one counts the matches:
        // the Rulebook must come back exactly twice, once on dismissal and once on death.
        assertEquals(2, out.split("Rulebook returned from your Avatar.", -1).length - 1, out);
    }
}
