/*
 * Exercises the Dokkaebi race line: the single Dokkaebi King throne, which authority each stage
 * holds, and the Egg's raw-chicken count. Tests build long command scripts, sometimes in loops,
 * pass them to Host.run and search the transcript, counting exact repeats where a message must
 * appear once. The static has helper comes from PlayerRaceTest.
 */
package com.jz.jeremistensura.race;

import static com.jz.jeremistensura.race.PlayerRaceTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DokkaebiRaceTest {
    /** A custom one-second survival preset lets a Great Dokkaebi host and clear 75 scenarios, four at a time. */
    @Test
    void onlyAGreatWithSeventyFiveHostedClearsSeizesTheThroneByKillingTheKingAndTheFallenKingCannotReclaimIt() {
        // The service is started and the custom survival preset is defined, and dokkaebiUseCustom
        // is switched on before any start command uses preset blink.
        List<String> lines = new ArrayList<>(List.of("/jeremistensura admin StartPaidService", "close",
                "/jeremistensura admin scenario custom f \"blink\" \"Blink\" survival 1 1 0 0", "gamerule dokkaebiUseCustom true",
                "race great_dokkaebi", "ep 10000000"));
        // Adds 75 starts with a 21-tick wait after every fourth and after the last, so at most
        // four one-second scenarios run before time passes; that makes 18 waits after i = 4
        // through 72 and one after the final batch of 73 to 75.
        for (int i = 1; i <= 75; i++) {
            lines.add("/jeremistensura dokkaebi scenario start f blink");
            if (i % 4 == 0 || i == 75) lines.add("tick 21");
        }
        // Cid, also a Great Dokkaebi but with no hosted clears, kills King Bob first and must not
        // take the throne; then Player, holding 75 clears, kills Bob, and finally Bob tries to
        // reclaim the king race.
        lines.addAll(List.of("close", "/jeremistensura dokkaebi hosted", "join Cid", "as Cid race great_dokkaebi", "as Cid ep 10000000",
                "join Bob", "as Bob race dokkaebi_king", "as Bob tp 0.5 64 4.5", "as Bob spawn iron_golem", "as Bob hurt 12", "tick 10",
                "as Cid press dokkaebi_probability_judgment", "as Bob /jeremistensura dokkaebi hosted", "as Bob tp 0.5 64 4.5",
                "as Bob hurt 12", "tick 10", "press dokkaebi_probability_judgment", "tick 20", "/jeremistensura dokkaebi hosted",
                "as Bob race dokkaebi_king", "as Bob /jeremistensura dokkaebi hosted"));
        String out = Host.run(lines.toArray(String[]::new));
        // The last expected text spans three transcript lines, pinning that Bob's own race command
        // is answered yet his hosted stage reads great right after it.
        has(out, "Hosted scenarios: 75 successful • 0 failed • stage great • 75/75 toward the next evolution",
                "Bob was slain by Cid (magic_generic)", "[Bob] Hosted scenarios: 0 successful • 0 failed • stage king",
                "[Bob] The Bureau recognizes Player as the new Dokkaebi King.",
                "Probability Dominion accepts your claim. You are now the Dokkaebi King.",
                "[Cid] Player has defeated the Dokkaebi King and seized the Star Stream throne!",
                "\nProbability Dominion flooded your channel", "Hosted scenarios: 75 successful • 0 failed • stage king",
                "[Bob] Race set to Dokkaebi King.\n> as Bob /jeremistensura dokkaebi hosted\n[Bob] Hosted scenarios: 0 successful • 0 failed • stage great");
        // Only Player's kill may bring the Bureau's recognition, so Cid's earlier kill of Bob must
        // not.
        assertEquals(1, out.split("The Bureau recognizes", -1).length - 1, out);
    }

    @Test
    void theThroneStaysTakenWhileItsKingIsOfflineAndFreesWhenHeStepsDown() {
        // While offline, Bob still holds the throne, so Player's first king attempt leaves the
        // stage at great; after Bob steps down to great_dokkaebi the same attempt succeeds, and
        // the flooding follows within 20 ticks.
        String out = Host.run("join Bob", "as Bob race dokkaebi_king", "as Bob logout", "race dokkaebi_king",
                "/jeremistensura dokkaebi hosted", "as Bob login", "as Bob race great_dokkaebi", "race dokkaebi_king", "tick 20",
                "/jeremistensura dokkaebi hosted");
        has(out, "Hosted scenarios: 0 successful • 0 failed • stage great", "Hosted scenarios: 0 successful • 0 failed • stage king",
                "\nProbability Dominion flooded your channel");
    }

    @Test
    void eachStageKeepsOnlyItsAuthorityTheGreatAndKingShrugOffDamageAndTheKingIsFloodedOnce() {
        // No Paid Service is started here, so the authority a stage does hold stays dormant; a few
        // ticks pass after each race change before pressing.
        String out = Host.run("race semi_advanced_grade_dokkaebi", "tick 5", "press dokkaebi_probability_enforcement",
                "race advanced_grade_dokkaebi", "tick 5", "press dokkaebi_probability_enforcement",
                "press dokkaebi_enforcers_punishment", "spawn iron_golem", "race great_dokkaebi", "hurt 10", "tick 20",
                "race dokkaebi_king", "hurt 4", "tick 40", "race low_grade_dokkaebi", "hurt 4");
        has(out, "You have not learned jeremis_tensura:dokkaebi_probability_enforcement.", "hit Player (health 11.5/",
                "hit Player (health 8.5/", "hit Player (health 4.5/");
        // Of the three presses, exactly two must reach the dormant reply; the remaining one is
        // answered by the not-learned message checked above.
        assertEquals(2, out.split("Dokkaebi authority lies dormant until the Paid Service begins.", -1).length - 1, out);
        // Forty ticks as king must flood the channel once, not repeatedly.
        assertEquals(1, out.split("Probability Dominion flooded your channel", -1).length - 1, out);
    }

    @Test
    void anEggCountsRawChickenOnlyAfterTheServiceAndExactlyThirtyTwoOpenTheChickenPath() {
        // One chicken is eaten before the service starts and must not count; 33 more follow it, 34
        // in all, the exact number given.
        List<String> lines = new ArrayList<>(List.of("race dokkaebi_egg", "select 1", "give chicken 34", "use", "tick 33",
                "/jeremistensura admin StartPaidService", "close"));
        // Each use is followed by 33 ticks so the eating finishes before the next use.
        for (int i = 0; i < 33; i++) lines.addAll(List.of("use", "tick 33"));
        String out = Host.run(lines.toArray(String[]::new));
        has(out, "Dokkaebi Egg raw chicken count: 1/32", "Dokkaebi Egg raw chicken count: 31/32",
                "You have eaten exactly 32 raw chicken as a Dokkaebi Egg. Your next evolution can become Chicken.",
                "You ate more than exactly 32 raw chicken as a Dokkaebi Egg. Chicken evolution is no longer exact.");
        // Eats 1 to 31 print a count, the 32nd prints the exact message and the 33rd the overshoot
        // message, so the count line appears 31 times.
        assertEquals(31, out.split("raw chicken count: ", -1).length - 1, out);
    }
}
