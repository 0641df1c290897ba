/*
 * Tests cosmic awakening as a Constellation or Demon King: progress edits, menu readiness, the
 * fruit of good and evil, refusals, and the block on Tensura's own awakenings. Its static has
 * helper is shared with CosmicAuraTest.
 */
package com.jz.jeremistensura.starstream;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class CosmicAwakeningTest {
    /**
     * Each part is checked on its own, in any order, and a failure prints the whole transcript.
     */
    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }

    @Test
    void editedProgressReadiesTheConstellationAwakeningAndTheFruitSwitchesToDemonKing() {
        // The menu is refused before the Paid Service and awakens with click 5 after it. The fruit
        // is then used twice, and both sides' awakened flags are cleared.
        String out = Host.run("/tensura edit awakening Player constellation completedStories set 10",
                "/tensura edit awakening Player constellation legendaryStories add 5",
                "/tensura edit awakening Player constellation foreignFragments set 10", "/jeremistensura", "click 4", "click 5",
                "/jeremistensura admin StartPaidService", "close", "/jeremistensura", "click 4", "click 5", "click 4",
                "select 1", "give fruit_of_good_and_evil", "use", "use", "/jeremistensura", "click 5",
                "/tensura edit awakening Player constellation awakened false",
                "/tensura edit awakening Player demonKing awakened false", "/jeremistensura", "click 4");
        // The edits bring completed stories and foreign fragments to 10 each, and the ready line
        // says the fragments are consumed.
        has(out, "Set completedStories for 1 player(s).", "Adjusted legendaryStories for 1 player(s).",
                "5. Awaken as Constellation - READY — consumes 10 foreign fragments",
                "Cosmic awakening is unavailable until Paid Service begins.", "as a Historical-grade Constellation.",
                "  0. Alignment - Constellation", "Evil Stories must outnumber good Stories before the Star Stream recognizes a fall.",
                ". You are now a Demon King.", "Nothing in the main hand", "5. Cosmic Awakening - Historical-grade Demon King",
                "3. Demon King Rank - #1", "Set Demon King awakened=false for 1 player(s).");
        // Only the Demon King side was still awakened, so no Constellation clear is reported.
        assertTrue(!out.contains("Set Constellation awakened=false"), out);
        // The last menu shows completed stories back at 0 of 10.
        assertTrue(out.substring(out.lastIndexOf("[Menu] Cosmic Awakening")).contains("0. Completed Stories - 0 / 10"), out);
    }

    @Test
    void awakeningIsRefusedToNonPlayersDokkaebiAndWhenDisabledAndADokkaebiLosesItOnTheNextTick() {
        // Each refusal is staged in turn: using the fruit unawakened, a villager target, the game
        // rule off, and a dokkaebi race. The final tick 21 lets the dokkaebi Demon King lose the
        // awakening.
        String out = Host.run("select 1", "give fruit_of_good_and_evil", "use", "spawn villager",
                "/tensura edit forceevo @e[type=minecraft:villager,limit=1] constellation",
                "gamerule awakeningsEnabled false", "/tensura edit forceevo Player constellation", "/jeremistensura", "click 4",
                "gamerule awakeningsEnabled true", "/jeremistensura admin StartPaidService", "/tensura edit forceevo Player demonKing",
                "race low_grade_dokkaebi", "/tensura edit forceevo Player constellation", "tick 21", "race player", "/jeremistensura");
        // The last menu line shows the plain entry rather than an awakened grade, so the awakening
        // is gone.
        has(out, "Only an awakened Constellation or Demon King can rewrite their side with this fruit.",
                "Cosmic awakenings can only be forced for players.", "Awakenings are disabled in this world.",
                "0. Awakenings - DISABLED in this world", "6. Awaken as Constellation - Blocked by awakeningsEnabled",
                "Forced 1 player(s) into Demon King awakening.",
                "Dokkaebis are part of the Bureau and may not awaken as Constellations or Demon Kings.",
                "4. Cosmic Awakening - View Constellation and Demon King evolution conditions.");
    }

    @Test
    void anAwakenedConstellationIsRefusedTensurasTrueHeroAndTrueDemonLordAwakening() {
        String out = Host.run("/jeremistensura admin StartPaidService", "/tensura edit forceevo Player constellation",
                "awaken hero", "awaken demonlord");
        // Each awaken command must be followed directly by this refusal and the interruption, so
        // the single match covers both commands.
        String refused = "\n[action bar] Your cosmic awakening permanently blocks True Hero and True Demon Lord awakening."
                + "\n[Host] The awakening of Player was interrupted";
        has(out, "> awaken hero" + refused + "\n> awaken demonlord" + refused);
    }
}
