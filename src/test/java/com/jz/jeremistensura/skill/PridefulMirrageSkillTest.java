/*
 * Evolves a mastered False Mirage into Prideful Mirrage by raising EP, then runs its modes and a
 * death, and checks the transcript with sees.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class PridefulMirrageSkillTest {
    private static final String PRIDE = "prideful_mirrage";

    @Test
    void masteredFalseMirageGrowsProudAndItsFalsehoodsWork() {
        // die with False Death prepared leaves the player at 6.0 of 20 health instead of dead.
        String out = Host.run("ep 100000000", "learn false_mirage", "mastery false_mirage", "ep 100000001", "tick 5",
                "press " + PRIDE, "press " + PRIDE + " 1", "press " + PRIDE + " 3", "press " + PRIDE + " 3",
                "press " + PRIDE + " 2", "status", "die", "status");
        sees(out, "False Mirage evolved into Prideful Mirrage.", "A proud mirage barrier surrounds you.",
                "Your doubles take the stage while you vanish.", "Stubborn Pride: d20 = ",
                "Prideful Mirrage is on cooldown (45s).", "False Death is prepared.", "MP 49940001/50000001",
                "effect.minecraft.absorption 6 (300)",
                "False Death: they saw you fall.", "Player (id 1): health 6.0/20.0");
    }
}
