/*
 * Defines custom boss scenarios with the admin custom command and starts them for the player. The
 * first is a generated boss wave and the second an exact configured entity. The second test checks
 * that a constellation boss keeps ticking with no one near its boss bar.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ScenarioBossTest {
    @Test
    void bossScenariosSpawnTheirWaveOrExactBossAndClearWhenItFalls() {
        // The a-grade wave is cleared by the kill and the 100 ticks after it. The c-grade exact
        // boss is then cancelled, and five more ticks let it be removed before the last status.
        String out = Host.run("/jeremistensura admin StartPaidService", "tick 5", "close",
                "/jeremistensura admin scenario custom a \"wave\" \"Boss Wave\" elimination bosses 5 0 0",
                "/jeremistensura admin scenario custom c \"exact\" \"Exact Boss\" elimination scenario_boss minecraft:villager 5 0 0",
                "/jeremistensura admin scenario Player start a wave", "status", "kill", "tick 100",
                "/jeremistensura admin scenario Player start c exact", "status", "/jeremistensura admin scenario Player cancel",
                "tick 5", "status");
        has(out, "A hostile scenario boss wave has appeared. Defeat all 1 target before time expires.",
                "A-Grade Scenario: Charybdis (id ", "SCENARIO CLEARED — Boss Wave",
                "Progress - 1 / 1", "The configured scenario boss has appeared: minecraft:villager.",
                "Custom Scenario: minecraft:villager (id ", "Scenario cancelled: Exact Boss.");
        // After the cancel, the last status must list only the player before stop, which shows the
        // boss entity was removed.
        has(out.substring(out.lastIndexOf("> status")), "Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5\n> stop");
    }

    @Test
    void aConstellationBossKeepsTickingWhenEveryoneWatchingItsBarWalksAway() {
        // Both players see the boss bar. Then both teleport 200 blocks away and 40 more ticks
        // pass, during which the boss must keep updating without raising a host error.
        String out = Host.run("join Bob", "/jeremistensura admin StartPaidService", "tick 5", "close",
                "/jeremistensura admin scenario custom c \"exact\" \"Exact Boss\" elimination scenario_boss jeremis_tensura:constellation_manifestation 5 0 0",
                "/jeremistensura admin scenario Player start c exact", "tick 40", "tp 200 64 0", "as Bob tp 200 64 0", "tick 40");
        has(out, "[Bob] [boss bar] Custom Scenario: jeremis_tensura:constellation_manifestation");
        // Any host error in the transcript fails the test, including one raised by the boss
        // ticking with no viewers.
        assertFalse(out.contains("[Host] Error"), out);
    }
}
