/*
 * Opens Malevolent Shrine, starts one custom mythical scenario twice, and counts how often each
 * reward appears. The split counts show the schematics unlock on the first kill only.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShrineOfTheFallenSkillTest {
    @Test
    void malevolentShrineShredsAMythicalBossAndTheFirstKillUnlocksTheSchematicsOnce() {
        // This line is started twice, so the second run is a later kill of the same boss.
        String boss = "/jeremistensura admin scenario Player start mythical b";
        List<String> lines = new ArrayList<>(List.of("/jeremistensura admin StartPaidService", "close",
                "/jeremistensura admin scenario custom mythical \"b\" \"Boss\" elimination bosses 10 5 0",
                "learn shrine_of_the_fallen", "ep 10000000", "tick 5"));
        lines.addAll(Collections.nCopies(10, "press shrine_of_the_fallen 3"));
        lines.addAll(List.of("hold shrine_of_the_fallen 3", "tick", "release shrine_of_the_fallen", "tick 60", boss, "tick 40",
                "close", boss, "tick 40", "status"));
        String out = Host.run(lines.toArray(String[]::new));
        // The first myth-grade kill also prints the narrative gavel reward, even though only a
        // mythical scenario exists here.
        for (String text : new String[] {"[title] DOMAIN EXPANSION\n[subtitle] Malevolent Shrine", "Malevolent Shrine opened.",
                "[action bar] Malevolent Shrine: 20s", "Narrative-grade victory: Gavel smithing schematics acquired.",
                "Myth-grade victory: Ocean Grim Reaper Scythe schematic acquired."}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
        // Two boss waves appear, one for each start.
        assertEquals(2, out.split("A hostile scenario boss wave has appeared.", -1).length - 1, out);
        // Only one Myth-grade reward appears, so the second kill unlocks nothing.
        assertEquals(1, out.split("Myth-grade victory", -1).length - 1, out);
        // The script ends with status, so the "> stop" after it comes from the host itself. The
        // shrine is still open until then, and the player is unhurt.
        assertTrue(out.contains("(id 1): health 20.0/20.0 at 0.5 64.0 0.5\n> stop\nMalevolent Shrine ended"), out);
    }
}
