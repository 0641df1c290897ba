/*
 * Tests the Prove Your Value main scenario through Host.run. Valid kills bank coins that are paid
 * when the minute ends, and a minute with no kills is fatal.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ProofOfValueTest {
    @Test
    void everyValidKillBanksCoinsThatArePaidWhenTheMinuteEnds() {
        // A villager kill banks 50 coins and the incarnation kill brings the total to 200. Tick
        // 1200 is one minute, which closes the window and pays the 200 into the shop balance.
        String out = Host.run("/jeremistensura admin StartPaidService", "give ocean_grim_reaper_scythe", "select 1", "tick 20",
                "close", "spawn villager", "attack", "spawn npc_incarnation", "tick 20", "attack", "/jeremistensura scenario",
                "click 0", "tick 1200", "/jeremistensura shop");
        has(out, "[Menu] MAIN SCENARIO #1 — PROVE YOUR VALUE", "Proof of Value: 1 kill(s) • 50 Coins banked",
                "Proof of Value: 2 kill(s) • 200 Coins banked", "0. Main Scenario #1 — Prove Your Value - Active personal Main Scenario",
                "5. PENALTY FOR FAILURE - DEATH", "SCENARIO CLEARED — Main Scenario #1 — Prove Your Value", "Reward - 200 Coins",
                "Coins: 200 Coins");
    }

    @Test
    void aMinuteWithoutKillsCostsTheIncarnationItsLife() {
        // Tick 1210 passes one full minute with no kills, so the player dies. The second
        // StartPaidService must then be refused, because the service is still running after the
        // failure.
        String out = Host.run("/jeremistensura admin StartPaidService", "tick 1210", "/jeremistensura admin StartPaidService");
        has(out, "Player died (genericKill)", "SCENARIO FAILED — Main Scenario #1 — Prove Your Value", "Progress - 0 kills",
                "The Paid Service is already active.");
    }
}
