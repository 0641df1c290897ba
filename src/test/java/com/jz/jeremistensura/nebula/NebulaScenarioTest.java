/*
 * Exercises Nebula scenarios. One test runs a survival scenario to its payout. The other checks
 * the gates on creating a scenario and the refund when one is cancelled.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.nebula.PaidServiceTest.has;

import com.jz.jeremistensura.Host;
import org.junit.jupiter.api.Test;

class NebulaScenarioTest {
    private static final String CREATE = "/jeremistensura admin nebula create \"Star Hall\" SH Player";

    @Test
    void levelThreeNebulaCompletesASurvivalScenarioAndPaysOut() {
        // The level is set to 3 first because scenarios unlock there. tick 4801 runs before coins
        // and info are read, and by then the scenario is expected to be cleared and paid.
        String out = Host.run(CREATE, "/jeremistensura admin nebula level set SH 3", "/nebula contribute auto scenario 10",
                "/nebula scenario create survival historical 1 1 0 equal false none", "/nebula scenario menu", "tick 4801",
                "/nebula coins", "/nebula info");
        has(out, "Nebula Scenario recruiting: Survival [Historical]", "Survival — Historical - RECRUITING",
                "Nebula Scenario started: Survival.", "SCENARIO CLEARED — Nebula Scenario — Survival",
                "Coin wallet: 18,000 Coins.", "2,650 Prestige", "Treasury 2,500 Coins");
    }

    @Test
    void creationIsGatedAndCancellingRefundsTheEntryCost() {
        // Creation at Level 1 is refused. At Level 3, the team, rivalry and mythical variants each
        // fail on their own rule.
        String out = Host.run(CREATE, "/nebula scenario create defense historical 1 1 0 equal false none",
                "/jeremistensura admin nebula level set SH 3", "/jeremistensura admin nebula coins set Player 100",
                "/nebula scenario create internal_trial historical 1 1 0 equal false none",
                "/nebula scenario create rivalry historical 1 1 0 equal false none",
                "/nebula scenario create defense mythical 1 1 0 equal false none",
                "/nebula scenario create defense historical 1 1 100 equal false none", "/nebula coins",
                "/nebula scenario create hunt historical 1 1 0 equal false none", "/nebula scenario join",
                "/nebula scenario cancel", "/nebula coins", "/nebula scenario join");
        // The wallet goes from 100 to 0 when the defense scenario is created and back to 100 on
        // cancel. The hunt attempt fails because defense is still recruiting, and join after
        // cancel finds no scenario.
        has(out, "Nebula scenarios unlock at Level 3.", "That team scenario requires at least two Nebula members.",
                "A Rivalry Scenario requires an active rival Nebula.", "Mythical endgame Nebula scenarios unlock at Level 5.",
                "Coin wallet: 0 Coins.", "Your Nebula already has an active or recruiting scenario.", "That scenario is full.",
                "Coin wallet: 100 Coins.", "Your Nebula has no active scenario.");
    }
}
