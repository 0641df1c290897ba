/*
 * Covers two passive behaviours through scripted sessions. The first is a real death resetting a
 * kill streak, with the player tick announcing a higher cosmic grade. The second is command gating
 * before the Paid Service.
 */
package com.jz.jeremistensura.event;

import static com.jz.jeremistensura.event.OneForAllLineageTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

/**
 * Channel chat, watcher commands, fatal blessings, forbidden healing and Dokkaebi damage immunity run in the Star Stream
 * tests; block placing in the Dokkaebi altar test; explosions, loot, tosses and block edits in ExplosionAndLootTest.
 */
class PassiveEventsTest {
    @Test
    void anActualDeathResetsTheDemonKingKillStreakAndThePlayerTickAnnouncesAHigherCosmicGrade() {
        // The streak is set to 3 and shown in menu entry 4 before die, so the second menu must
        // show 0 / 5.
        String out = Host.run("/tensura edit awakening Player demonKing fiveMillionKills set 3", "/jeremistensura", "click 4",
                "die", "/jeremistensura", "click 4", "/jeremistensura admin StartPaidService",
                "/tensura edit forceevo Player constellation", "ep 60000000", "tick 21", "/jeremistensura");
        has(out, "4. Uninterrupted 5M-EP kills - 3 / 5", "Your cosmic grade advanced to Narrative-grade.",
                "Cosmic Awakening - Narrative-grade Constellation");
        // split with limit -1 keeps trailing pieces, so length - 1 is the exact number of
        // occurrences. A count of 1 means only the post-death menu shows a reset streak.
        assertEquals(1, out.split("Uninterrupted 5M-EP kills - 0 / 5", -1).length - 1, out);
    }

    @Test
    void dormantCommandsWaitForTheServiceForNonOperatorsAndTheGuidebookIsGivenOnlyOnce() {
        String out = Host.run("join Bob deop", "as Bob /jeremistensura dokkaebi", "/jeremistensura scenario", "as Bob logout",
                "as Bob login", "as Bob select 0", "as Bob select 1", "/jeremistensura admin StartPaidService",
                "as Bob /jeremistensura dokkaebi");
        has(out, "[Bob] [action bar] That system: dormant until the Paid Service begins.", "> /jeremistensura scenario\n[Menu] ",
                "Holding 1 Guidebook\n> as Bob select 1\n[Host] Holding 0 Air", "> as Bob /jeremistensura dokkaebi\n[Bob] [Menu] ");
        // Only Bob's command before the service starts may report dormancy. The same command
        // afterwards opens his menu.
        assertEquals(1, out.split("dormant until the Paid Service begins", -1).length - 1, out);
    }
}
