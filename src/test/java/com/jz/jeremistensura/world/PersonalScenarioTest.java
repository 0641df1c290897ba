/*
 * Feeds Host.run a list of command and action lines, then checks the text it returns for expected
 * lines. The first test defines two custom scenarios and starts them. It clears the villager one
 * and lets a death fail the other. The second test covers a generated run paid in EP, a deadline,
 * an unknown grade, revival insurance, an admin cancel, an accept with an ID that matches nothing,
 * and the gamerule that ends runs.
 */
package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class PersonalScenarioTest {
    /**
     * Each text only has to occur somewhere in the output, so order is never checked here; a
     * failure prints the whole output after the missing text.
     */
    private static void has(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
    }

    @Test
    void scenarioIsViewedProgressedByAKillAndPaysItsRewardThenDeathFailsTheOtherWithItsPenalty() {
        // The repeated start of hold comes while slay and hold are both running, and the at-once
        // refusal is expected somewhere in the output. The attacks are spaced by ticks, and only
        // the clear and its 1 / 1 progress are checked, not how many hits the villager took. The
        // die step comes after the clear, so only hold is left to fail.
        String out = Host.run("/jeremistensura admin StartPaidService",
                "/jeremistensura admin scenario custom c \"slay\" \"Slay a Villager\" elimination entity minecraft:villager 1 5 0"
                        + " \"jeremistensura admin coins give Player 321\" 0",
                "/jeremistensura admin scenario custom f \"hold\" \"Hold the Line\" survival stay_alive 600 20 0 7",
                "/jeremistensura admin scenario Player start c slay",
                "/jeremistensura admin scenario Player start f hold",
                "/jeremistensura admin scenario Player start f hold",
                "/jeremistensura scenario",
                "spawn villager", "select 1", "give iron_sword",
                "attack", "tick 11", "attack", "tick 11", "attack", "tick 11", "attack", "tick 11", "attack", "tick 20",
                "die", "tick 5");
        // The favor drop and "Failure - configured penalties" belong to hold, whose definition
        // ends in 7. "Failure - You died." ties that failure to the die step rather than to a
        // deadline.
        has(out, "0. Slay a Villager - Active | C-Grade Scenario | 0/1", "You cannot run more scenarios at once.",
                "Requirement - Defeat 1 minecraft:villager", "SCENARIO CLEARED — Slay a Villager", "Progress - 1 / 1",
                "Gave 321 Coins to Player", "Failure - configured penalties", "Sponsor Favor: 0 -> -7",
                "SCENARIO FAILED — Hold the Line", "Failure - You died.");
    }

    @Test
    void generatedRunPaysEpInsuranceRefusesDeathAndDeadlinesAdminsAndTheGameruleEndRuns() {
        // Insurance is bought before the die step, so that death is refused and f survive is still
        // active for the admin cancel that follows. The probability is raised before the shop
        // clicks. The last start is left running, so the gamerule change and tick 40 end it.
        String out = Host.run("/jeremistensura admin StartPaidService", "tick 1210",
                "/jeremistensura admin scenario Player start f survive", "tick 6020", "/jeremistensura domain status",
                "/jeremistensura admin scenario custom f \"brief\" \"Brief\" survival stay_alive 600 1 0 0",
                "/jeremistensura admin scenario Player start f brief", "tick 1300",
                "/jeremistensura admin scenario Player start z survive",
                "/jeremistensura admin probability Player set 20000", "/jeremistensura shop", "click 3", "click 6",
                "/jeremistensura admin scenario Player start f survive", "die", "/jeremistensura admin scenario Player cancel f survive",
                "/jeremistensura scenario accept abc",
                "/jeremistensura admin scenario Player start f survive", "gamerule scenariosEnabled false", "tick 40");
        // "Time ran out." must come from Brief and "Unknown scenario grade: z" from the start with
        // grade z; the EP lines come after the generated survive run clears.
        has(out, "SCENARIO CLEARED — Survive", "Reward - 10,000 EP", "EP 10000/250000",
                "SCENARIO FAILED — Brief", "Time ran out.", "Unknown scenario grade: z",
                "Scenario Revival Insurance purchased.", "Scenario Revival Insurance spent: the Star Stream refused your death.",
                "An administrator ended it without reward or penalty.", "No offered scenario matched that ID.",
                "Scenarios were disabled; the run ends without reward or penalty.");
    }
}
