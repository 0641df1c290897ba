/*
 * Fills and empties Divine Blessing's three slots through prayers, Divine Inspiration and the slot
 * menu, checking the transcript for each message.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DivineBlessingSkillTest {
    /**
     * Mode 0 prays and mode 3 calls Divine Inspiration, as the messages asserted below show.
     */
    private static final String PRAY = "press divine_blessing 0";
    private static final String INSPIRE = "press divine_blessing 3";

    @Test
    void prayersAndInspirationFillThreeSlotsThatTheMenuTogglesAndRemovesAndTheCreatedSkillLastsAsLongAsItsSlot() {
        // Survivor cannot be learned while Inspiration's slot holds it, but it can be once the
        // menu has removed that slot. The 900-tick waits match the 45s prayer cooldown, and the
        // three later prayers fill the slots until Inspiration finds none free.
        String out = Host.run("learn divine_blessing", "ep 1000000", "tick 5", PRAY, PRAY, INSPIRE, "click 104", "close",
                "tick 100", "learn tensura:survivor", "press divine_blessing 2", "click 0", "click 3", "click 0", "close",
                "press divine_blessing 1", "tick 900", "learn tensura:survivor", PRAY, "tick 900", PRAY, "tick 900", PRAY,
                "tick 900", INSPIRE);
        for (String text : new String[] {"Received Divine Blessing: ", "Divine Blessing is on cooldown (45s).",
                "Created Survivor.\nReceived Divine Blessing: Divine Inspiration", "Could not learn Survivor.",
                "2/3 Blessing slots occupied", "Divine Inspiration - 40s remaining", "§cDisabled: ", "Remove Divine Inspiration?",
                "1/3 Blessing slots occupied", "Miracle purged all negativity.", "Learned Survivor.", "[action bar] Blessings: 3/3",
                "All Blessing Slots are occupied.", "No Blessing Slot is free for Divine Inspiration."}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
    }
}
