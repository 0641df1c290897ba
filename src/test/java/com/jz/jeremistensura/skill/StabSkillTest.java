/*
 * Takes Stab from no Aura and no sword, through cooldown and repetition progress, to mastery
 * without a sword.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class StabSkillTest {
    @Test
    void stabsNeedASwordAndAuraStackRepetitionLoseItOnMissesAndDropTheirLimitsOnceMastered() {
        // The two back-to-back presses hit the 3-second cooldown. After mastery, the two presses
        // are made with slot 2 selected.
        String out = Host.run("learn stab", "tick 5", "press stab 0", "select 1", "give iron_sword", "press stab 0",
                "ep 100000", "spawn iron_golem", "press stab 0", "press stab 0", "tick 20", "status", "tick 60",
                "hold stab 2", "tick 30", "status", "tick 60", "press stab 1", "tick 20", "select 2", "mastery stab",
                "press stab 0", "press stab 0", "tick 20");
        // Holding mode 2 takes the golem from 74.0 to 7.4, a tenth of its health. After the two
        // post-mastery presses, repetition falls back to 0.
        for (String text : new String[] {"Not enough Aura for Weak Stab.", "[action bar] Stab is on cooldown (3s).",
                "> tick 20\n[action bar] Repetition: 1/20", "iron_golem (id 2): health 74.0/100.0",
                "iron_golem (id 2): health 7.4/100.0", "> tick 20\n[action bar] Repetition: 2/20",
                "> press stab 0\n> press stab 0\n> tick 20\n[action bar] Repetition: 0/20"}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
        // Exactly one sword warning appears, so the presses after mastery no longer ask for a
        // sword.
        assertEquals(1, out.split("A sword is required for this Stab mode until the skill is mastered.", -1).length - 1, out);
    }
}
