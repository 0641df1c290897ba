/*
 * Runs False Mirage's four modes in one Host.run script, then masters the skill and raises EP. The
 * transcript is checked for each mode's message, the MP and effects the modes leave, and the
 * evolution.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class FalseMirageSkillTest {
    @Test
    void mirageBarrierDoubleFalseDeathAndStubbornnessThenPridefulMirrage() {
        String out = Host.run("ep 100000", "learn false_mirage", "tick 5", "press false_mirage 0", "status",
                "press false_mirage 0", "press false_mirage 1", "press false_mirage 2", "spawn villager", "hurt 100", "status",
                "press false_mirage 3", "mastery false_mirage", "ep 100001");
        assertTrue(out.contains("A mirage barrier shimmers around you."), out);
        assertTrue(out.contains("MP 45000/50000"), out);
        assertTrue(out.contains("effect.minecraft.absorption 4 (200), effect.minecraft.resistance 2 (200)"), out);
        assertTrue(out.contains("False Mirage is on cooldown (30s)."), out);
        assertTrue(out.contains("Your double draws their eyes while you vanish."), out);
        assertTrue(out.contains("False Death is prepared for 30 seconds."), out);
        // hurt 100 while False Death is prepared leaves the player at 1.0 health instead of
        // killing them.
        assertTrue(out.contains("False Death: they saw you fall.\n[Host] entity.minecraft.villager could not hurt Player "
                + "(health 1.0/20.0)"), out);
        assertTrue(out.contains("MP 22000/50000"), out);
        assertTrue(out.contains("effect.minecraft.invisibility 1"), out);
        // Only the roll's prefix is checked, because the test does not fix the number after it.
        assertTrue(out.contains("Stubbornness: d20 = "), out);
        // A missing evolution message gives indexOf -1, which fails this comparison, and so does a
        // message printed before the ep line.
        assertTrue(out.indexOf("False Mirage evolved into Prideful Mirrage.") > out.indexOf("> ep 100001"), out);
    }
}
