/*
 * Walks the hub, the admin hub and the gamerule browser with click, close and send commands, and
 * checks each menu header and rule value in the transcript. Every command is echoed after "> ", so
 * an assertion that joins an echoed command to the next line proves which screen that command
 * opened. The click indexes follow the menu layout: admin entry 6 opens the gamerule list, where
 * entry 10 is scenariosEnabled and entry 4 is cosmicAwakeningEpMultiplier.
 */
package com.jz.jeremistensura.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class HubMenuTest {
    @Test
    void hubAndAdminHubOpenAndClickThroughToTheirSubMenus() {
        // The admin hub is opened a second time so that click 4 acts from it. Only the reload and
        // help text are checked from that part of the run.
        String out = Host.run("/jeremistensura", "click 0", "/jeremistensura menu", "/jeremistensura admin", "click 6",
                "/jeremistensura admin", "click 4", "/jeremistensura admin config reload", "/jeremistensura help");
        assertTrue(out.contains("[Menu] Jeremi's Tensura\n  0. Scenarios"), out);
        assertTrue(out.contains("> click 0\n[Menu] Scenario Center"), out);
        assertTrue(out.contains("> /jeremistensura menu\n[Menu] Jeremi's Tensura\n"), out);
        assertTrue(out.contains("[Menu] Jeremi's Tensura — Admin"), out);
        assertTrue(out.contains("[Menu] Jeremi Gamerules") && out.contains("PlayerRaceEnabled: true"), out);
        assertTrue(out.contains("Jeremi's Tensura configs reloaded."), out);
        assertTrue(out.contains("Reloaded jeremis_tensura-hosting.toml"), out);
        assertTrue(out.contains("Jeremi's Tensura Commands") && out.contains("/jeremistensura admin probability"), out);
    }

    @Test
    void adminGameRuleBrowserQueriesAndSetsTheRule() {
        // Entry 10 opens scenariosEnabled, and click 0 there queries it as true. The following
        // click 1 and click 0 steps set it to false, and the reopened list at the end shows the
        // new value.
        String out = Host.run("/jeremistensura admin", "click 6", "click 10", "click 0", "click 1", "click 0", "click 0",
                "/jeremistensura admin", "click 6");
        assertTrue(out.contains("10. ScenariosEnabled: true"), out);
        assertTrue(out.contains("> click 0\nGamerule scenariosEnabled is currently set to: true"), out);
        assertTrue(out.contains("> click 0\nGamerule scenariosEnabled is now set to: false"), out);
        assertTrue(out.contains("10. ScenariosEnabled: false"), out);
    }

    @Test
    void anIntegerGameRuleIsTypedIntoTheBrowserWhichRefusesAWord() {
        // The word abc is refused and the Set <value> prompt is shown again, so the next send of 7
        // is still taken. The closing /gamerule query confirms the stored value outside the menu.
        String out = Host.run("/jeremistensura admin", "click 6", "click 4", "click 1", "send submit_command_argument abc",
                "send submit_command_argument 7", "click 0", "/gamerule cosmicAwakeningEpMultiplier");
        assertTrue(out.contains("> send submit_command_argument abc\nThat value is not valid for <value>.\n[Menu] Set <value>"), out);
        assertTrue(out.contains("CosmicAwakeningEpMultiplier › 7"), out);
        assertTrue(out.contains("> click 0\nGamerule cosmicAwakeningEpMultiplier is now set to: 7"), out);
        assertTrue(out.contains("Gamerule cosmicAwakeningEpMultiplier is currently set to: 7"), out);
    }

    @Test
    void playerRaceGameRuleGatesTheHubEntry() {
        String out = Host.run("race player", "/jeremistensura", "gamerule playerRaceEnabled false", "/jeremistensura");
        // The disable message splits the transcript: the Player Race Character entry must appear
        // before it and nowhere after it.
        int off = out.indexOf("Game rule playerRaceEnabled is false");
        assertTrue(off > 0 && out.substring(0, off).contains("Player Race Character"), out);
        assertFalse(out.substring(off).contains("Player Race Character"), out);
    }

    @Test
    void scenarioCardReturnFallsBackToTheTerminalAndInertOrMissingEntriesDoNothing() {
        // From the Scenario Center, click 0 opens the Travel card. Clicks 2 and 99 hit an inert
        // entry and an absent one, and click 7 returns to the Scenario Center. After close, a
        // click finds no menu.
        String out = Host.run("/jeremistensura admin StartPaidService", "/jeremistensura admin scenario Player start c travel",
                "/jeremistensura scenario", "click 0", "click 2", "click 99", "click 7", "close", "click 0");
        assertTrue(out.contains("> click 0\n[Menu] Travel"), out);
        assertTrue(out.contains("Entry 2 did nothing") && out.contains("Entry 99 did nothing"), out);
        assertTrue(out.contains("> click 7\n[Menu] Scenario Center"), out);
        assertTrue(out.contains("> close\n> click 0\n[Host] No menu is open"), out);
    }
}
