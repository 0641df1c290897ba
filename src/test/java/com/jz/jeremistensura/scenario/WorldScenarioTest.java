/*
 * Tests the global World Scenario through Host.run. One test goes from the card, through the
 * countdown and fight, to the survivor's reward. The other covers refused requests, the commands
 * for the world boss area, and failure when every participant dies.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class WorldScenarioTest {
    private static final String PAID = "/jeremistensura admin StartPaidService";

    @Test
    void globalScenarioIsAcceptedFromItsCardFoughtAndPaysTheSurvivor() {
        // The b-grade Rimuru scenario starts first, so the c start is refused as already active.
        // Accepting again after click 7 is refused. Tick 110 covers the five-second countdown.
        String out = Host.run(PAID, "tick 5", "close", "/jeremistensura admin scenario global start b b_rimuru",
                "/jeremistensura admin scenario global start c", "tick 3", "click 7", "/jeremistensura scenario global accept",
                "tick 110", "/jeremistensura scenario global status", "kill", "tick 200", "status");
        // The reward grants 300000 EP and 30000 Probability. After it, status shows MP at
        // 150000/150000.
        has(out, "A global scenario is already active: B-Grade.", "7. ACCEPT", "World Scenario starts in 5 seconds.",
                "There is no global scenario accepting participants.", "Enemies descend in 1...",
                "[WORLD SCENARIO START] Defeat Rimuru", "State: ACTIVE | Participants: 1/1 | Survivors: 1 | Progress: 0/1",
                "Killed Rimuru [Fallback]", "Challenger defeated: 1/1", "SCENARIO CLEARED — B-Grade World Scenario",
                "Reward - 300000 EP + 30000 Probability", "MP 150000/150000");
    }

    @Test
    void globalScenarioRefusesBadRequestsAndFailsWithoutItsSurvivors() {
        // The start before the Paid Service is dormant. Grade z and selection pvp are refused.
        // Decline and cancel with nothing pending are refused. The boss area is given with its
        // corners reversed.
        String out = Host.run("/jeremistensura admin scenario global start c", PAID, "tick 5", "close",
                "/jeremistensura admin scenario global start z", "/jeremistensura admin scenario global start b pvp",
                "/jeremistensura scenario global decline", "/jeremistensura admin scenario global cancel",
                "/jeremistensura admin scenario world_boss_area set 10 10 -10 -10",
                "/jeremistensura admin scenario world_boss_area status", "/jeremistensura admin scenario world_boss_area clear",
                "/jeremistensura admin scenario global start c c_orc_lord", "/jeremistensura scenario global accept", "tick 110",
                "die", "tick 3", "/jeremistensura scenario global status");
        // The corners 10 10 and -10 -10 are reported as -10, -10 to 10, 10, that is, minimum to
        // maximum.
        has(out, "World Scenarios: dormant until the Paid Service begins.", "Choose f, d, c, b, a, s, historical",
                "No B-Grade World Scenario matches 'pvp'.", "There is no global scenario awaiting your answer.",
                "No active global scenario matched that grade and selection.",
                "World Scenario boss area set: -10, -10 to 10, 10", "World Scenario boss area: -10, -10 to 10, 10",
                "World Scenario boss area cleared.", "[WORLD SCENARIO START] Defeat the Orc Lord",
                "Player died and lost the World Scenario reward.",
                "Failure - Every participant died during the World Scenario.", "No global scenario is currently active.");
    }
}
