package com.jz.jeremistensura.race;

import static com.jz.jeremistensura.race.PlayerRaceTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** One player only: the King challenge (a Great Dokkaebi killing the King) needs a second player. */
class DokkaebiRaceTest {
    @Test
    void eachStageKeepsOnlyItsAuthorityTheGreatAndKingShrugOffDamageAndTheKingIsFloodedOnce() {
        String out = Host.run("race semi_advanced_grade_dokkaebi", "tick 5", "press dokkaebi_probability_enforcement",
                "race advanced_grade_dokkaebi", "tick 5", "press dokkaebi_probability_enforcement",
                "press dokkaebi_enforcers_punishment", "spawn iron_golem", "race great_dokkaebi", "hurt 10", "tick 20",
                "race dokkaebi_king", "hurt 4", "tick 40", "race low_grade_dokkaebi", "hurt 4");
        has(out, "You have not learned jeremis_tensura:dokkaebi_probability_enforcement.", "hit Player (health 11.5/",
                "hit Player (health 8.5/", "hit Player (health 4.5/");
        assertEquals(2, out.split("Dokkaebi authority lies dormant until the Paid Service begins.", -1).length - 1, out);
        assertEquals(1, out.split("Probability Dominion flooded your channel", -1).length - 1, out);
    }

    @Test
    void anEggCountsRawChickenOnlyAfterTheServiceAndExactlyThirtyTwoOpenTheChickenPath() {
        List<String> lines = new ArrayList<>(List.of("race dokkaebi_egg", "select 1", "give chicken 34", "use", "tick 33",
                "/jeremistensura admin StartPaidService", "close"));
        for (int i = 0; i < 33; i++) lines.addAll(List.of("use", "tick 33"));
        String out = Host.run(lines.toArray(String[]::new));
        has(out, "Dokkaebi Egg raw chicken count: 1/32", "Dokkaebi Egg raw chicken count: 31/32",
                "You have eaten exactly 32 raw chicken as a Dokkaebi Egg. Your next evolution can become Chicken.",
                "You ate more than exactly 32 raw chicken as a Dokkaebi Egg. Chicken evolution is no longer exact.");
        assertEquals(31, out.split("raw chicken count: ", -1).length - 1, out);
    }
}
