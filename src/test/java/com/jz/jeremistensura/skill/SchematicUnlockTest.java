/*
 * Checks which smithing schematic each grade of scenario victory grants, using two custom admin
 * scenarios whose bosses Malevolent Shrine kills. The script is built as a list so that
 * Collections.nCopies can add the ten repeated presses.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.sees;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Malevolent Shrine cuts the scenario bosses down; ShrineOfTheFallenSkillTest covers a Myth-grade first kill. */
class SchematicUnlockTest {
    /**
     * Each use appends a subcommand and its arguments to this prefix, so the trailing space is
     * needed.
     */
    private static final String ADMIN = "/jeremistensura admin scenario ";

    @Test
    void aNarrativeKillGivesOnlyTheGavelsAndALaterMythKillOnlyTheScythe() {
        List<String> lines = new ArrayList<>(List.of("/jeremistensura admin StartPaidService", "close",
                ADMIN + "custom narrative \"n\" \"Nar\" elimination bosses 10 5 0",
                ADMIN + "custom mythical \"b\" \"Boss\" elimination bosses 10 5 0", "learn shrine_of_the_fallen", "ep 10000000",
                "tick 5"));
        // These are the same ten presses, followed by the hold, tick and release, that
        // ShrineOfTheFallenSkillTest uses before the shrine opens.
        lines.addAll(Collections.nCopies(10, "press shrine_of_the_fallen 3"));
        // The narrative scenario runs and is closed before the mythical one starts. Selecting
        // slots 2 and 3 then shows each schematic held.
        lines.addAll(List.of("hold shrine_of_the_fallen 3", "tick", "release shrine_of_the_fallen", "tick 60",
                ADMIN + "Player start narrative n", "tick 40", "close", ADMIN + "Player start mythical b", "tick 40", "close",
                "select 2", "select 3"));
        String out = Host.run(lines.toArray(String[]::new));
        sees(out, "Narrative-grade victory: Gavel smithing schematics acquired.", "Holding 1 Large Gavel Schematic",
                "Myth-grade victory: Ocean Grim Reaper Scythe schematic acquired.", "Holding 1 Ocean Grim Reaper Scythe Schematic");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of occurrences. A count of one means the myth kill granted no second set of
        // gavels.
        assertEquals(1, out.split("Narrative-grade victory", -1).length - 1, out);
        // The gavel message comes before the mythical scenario even starts, so it belongs to the
        // narrative kill.
        assertTrue(out.indexOf("Narrative-grade victory") < out.indexOf("start mythical b"), out);
    }
}
