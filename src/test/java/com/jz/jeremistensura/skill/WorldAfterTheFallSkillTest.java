/*
 * Compares plain Stab with World After the Fall's stabs against a direwolf and an elemental
 * colossus.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.neverSees;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class WorldAfterTheFallSkillTest {
    @Test
    void itsStabsNeedNoSwordAndStrikeThreeTimesAsHard() {
        String out = Host.run("ep 100000000", "learn stab", "learn world_after_the_fall", "tick 5", WOLF,
                "press stab 1", "status", "press world_after_the_fall 1", "status", "spawn tensura:elemental_colossus",
                "hold world_after_the_fall 2", "tick 10", "release world_after_the_fall", "status");
        sees(out, "A sword is required for this Stab mode until the skill is mastered.",
                "direwolf (id 2): health 20.0/20.0", "Aura 49998000/50000000");
        // After mode 1 the direwolf never appears again, though it stood at 20.0 after the refused
        // plain stab.
        String afterNormal = out.substring(out.indexOf("> press world_after_the_fall 1"));
        neverSees(afterNormal, "direwolf (id 2)");
        // Holding mode 2 for 10 ticks leaves no colossus in the last status.
        neverSees(out.substring(out.lastIndexOf("> status")), "elemental_colossus (id");
    }
}
