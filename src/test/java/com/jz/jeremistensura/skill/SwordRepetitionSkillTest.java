/*
 * Swings a sword 1000 times to earn Sword Repetition, then evolves it into Sword Perfection. It
 * measures one hit's damage at each stage from the golem health printed in the transcript.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SwordRepetitionSkillTest {
    @Test
    void aThousandSwingsGrantSwordRepetitionWhichBoostsSwordHitsAndMasteredBecomesSwordPerfectionsSpiritSword() {
        // Player is id 1, so the golems are ids 2 and 3; the health pattern reads id 3.
        List<String> lines = new ArrayList<>(List.of("select 1", "give iron_sword", "spawn iron_golem", "spawn iron_golem", "tick"));
        // Each swing is followed by a single tick, so no "Ticked 20" line appears in the loop.
        for (int i = 0; i < 1000; i++) lines.addAll(List.of("attack", "tick"));
        lines.addAll(List.of("status", "tick 20", "attack", "toggle sword_repetition", "tick 20", "attack",
                "mastery sword_repetition", "ep 1000", "toggle sword_perfection", "tick 20", "attack", "tick 20",
                "press sword_perfection", "select 2", "press sword_perfection", "select 1", "press sword_perfection"));
        String out = Host.run(lines.toArray(String[]::new));
        // The first Spirit Sword press prints nothing before select 2. With slot 2 selected it
        // asks for a sword, and back on slot 1 it finds no target.
        for (String text : new String[] {"[action bar] Sword practice: 250/1000", "[action bar] Sword practice: 750/1000",
                "One thousand sword swings have crystallized into the Extra Skill Sword Repetition.",
                "Sword Repetition evolved into Sword Perfection.", "> press sword_perfection\n> select 2",
                "Spirit Sword requires a sword in your main hand.",
                "Spirit Sword found no target in its path."}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
        // This matches either the id 3 status line or the health that an attack prints right after
        // a "Ticked 20" line.
        Matcher health = Pattern.compile("(?:iron_golem \\(id 3\\): health|Ticked 20 .*\\n> attack\\n.*health) ([0-9.]+)/100")
                .matcher(out);
        List<Double> seen = new ArrayList<>();
        while (health.find()) seen.add(Double.parseDouble(health.group(1)));
        // The four readings are the status and then the attacks after the plain, Sword Repetition
        // and Sword Perfection 20-tick waits.
        assertEquals(4, seen.size(), out);
        assertEquals(6.0, seen.get(0) - seen.get(1), 0.1, "a plain sword hit");
        // A plain hit of 6.0 times 1.5 gives 9.0.
        assertEquals(9.0, seen.get(1) - seen.get(2), 0.1, "Sword Repetition: x1.5");
        assertEquals(19.5, seen.get(2) - seen.get(3), 0.1, "Sword Perfection");
    }
}
