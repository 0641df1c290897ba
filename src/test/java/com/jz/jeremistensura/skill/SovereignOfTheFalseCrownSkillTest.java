/*
 * Casts three Sovereign modes near a direwolf, then dies, and checks the cost, effects, blindness
 * and faked death.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class SovereignOfTheFalseCrownSkillTest {
    private static final String CROWN = "sovereign_of_the_false_crown";

    @Test
    void itsFalsehoodsAreTwiceAsStrongAndBlindOnlookers() {
        String out = Host.run("ep 100000000", "learn " + CROWN, "tick 5", WOLF, "press " + CROWN,
                "press " + CROWN + " 1", "press " + CROWN + " 2", "status", "die", "status");
        // 50,000,000 minus 49,890,000 is 110,000 MP spent over the three presses. After die, the
        // player is still listed, at 12.0 health.
        sees(out, "MP 49890000/50000000", "effect.minecraft.absorption 8 (300), effect.minecraft.resistance 3 (300)",
                "effect.minecraft.invisibility 1 (200)", "direwolf (id 2): health 20.0/20.0 at 0.5 64.0 2.5, "
                        + "effect.minecraft.blindness 1", "False Death: they saw you fall.", "Player (id 1): health 12.0/20.0");
    }
}
