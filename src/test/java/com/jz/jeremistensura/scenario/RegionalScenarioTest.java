/*
 * Tests the regional scenario admin and player commands through Host.run. It covers being dormant
 * before the Paid Service, refusing an unknown grade, and a Rimuru card at fixed coordinates that
 * is accepted, then declined and discarded.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class RegionalScenarioTest {
    /** The two NPC Incarnations join on a fixed 90% roll (no setting for it): the first the overworld's seeded source makes. */
    @Test
    void regionalScenarioIsJoinedFromItsCardThenDeclinedAndDiscarded() {
        // Grade z is rejected with the list of valid grades. The card opened after tick 25 is
        // accepted with click 6. Tick 620 (31 seconds) gives the declined scenario time to be
        // discarded, so the final status prints nothing before stop.
        String out = Host.run("/jeremistensura admin scenario regional start c", "/jeremistensura admin StartPaidService",
                "tick 5", "close", "/jeremistensura admin scenario regional start z",
                "/jeremistensura admin scenario regional start 0 64 0 b b_rimuru", "tick 25", "click 6", "tick 20",
                "/jeremistensura scenario regional status", "/jeremistensura scenario regional decline", "tick 620",
                "/jeremistensura scenario regional status");
        has(out, "Regional Scenarios: dormant until the Paid Service begins.",
                "Choose f, d, c, b, a, s, historical, narrative or mythical.", "at 0 64 0 using selection 'b_rimuru'.",
                "[Menu] Defeat Rimuru - B-Grade", "NPC Incarnations - 2", "6. ACCEPT",
                "[action bar] Defeat Rimuru • 2m 29s • 1 players • 2 NPCs", "4. Players - 1\n  5. NPC Incarnations - 2\n  6. RETURN",
                "Regional scenario expired or was declined.", "> /jeremistensura scenario regional status\n> stop");
    }
}
