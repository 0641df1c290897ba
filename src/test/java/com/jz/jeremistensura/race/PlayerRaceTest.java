/*
 * Tests the Player race's level economy: EP earns levels, levels are spent on stats in the
 * character menu, and a game rule takes the stats away. The has helper here is shared by the other
 * race tests, and maxHealths pulls maximum-health figures from status output so stat changes can
 * be compared as numbers.
 */
package com.jz.jeremistensura.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PlayerRaceTest {
    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }

    /**
     * Returns the max value from each "Player (id N): health cur/max" line in transcript order;
     * other entities' lines don't match because the name must be Player.
     */
    static List<Double> maxHealths(String out) {
        return Pattern.compile("Player \\(id \\d+\\): health [\\d.]+/([\\d.]+)").matcher(out).results()
                .map(match -> Double.parseDouble(match.group(1))).toList();
    }

    @Test
    void epEarnsLevelsThatBuyHealthUntilTheyRunOutAndTheGameRuleTakesTheStatsAway() {
        // The later clicks go past the two available levels, which is why two refusals are
        // expected.
        String out = Host.run("race player", "ep 30000", "tick 2", "status", "/jeremistensura", "click 6", "click 2",
                "click 2", "click 3", "click 10", "status", "gamerule playerRaceEnabled false", "tick 20", "status");
        has(out, "Player Race: +2 Level(s).", "0. Available Levels - 2", "2. Hp — 2/200", "0. Available Levels - 0");
        assertEquals(2, out.split("Not enough Player Race Levels.", -1).length - 1, out);
        List<Double> max = maxHealths(out);
        // The first two status lines bracket the spending: two levels in Hp raise max health by
        // 50, with a 0.01 tolerance for decimal output.
        assertEquals(50.0, max.get(1) - max.get(0), 0.01, out);
        assertTrue(max.get(2) < max.get(1), out);
    }

    @Test
    void levelsStopAt250UntilACosmicAwakeningAndTranscendentsHaveNoCharacterMenu() {
        // 5,100,000 EP yields the 250-level cap; after the constellation awakening, the 100,000
        // above 5,000,000 give 2 more at one per 50,000, so 252 are available.
        String out = Host.run("race player", "ep 5100000", "/jeremistensura", "click 6",
                "/tensura edit forceevo Player constellation", "/jeremistensura", "click 8", "race first_stage_transcendent",
                "/jeremistensura");
        has(out, "Player Race: +250 Level(s).", "0. Available Levels - 250", "Player Race: +2 Level(s).",
                "0. Available Levels - 252", "Beyond 5,000,000 EP, gain one Level per 50,000 EP");
        // lastIndexOf finds the final menu, opened as a first-stage Transcendent, which must lack
        // the character entry.
        assertTrue(!out.substring(out.lastIndexOf("[Menu] Jeremi's Tensura")).contains("Player Race Character"), out);
    }
}
