/*
 * Brings the player to 6.0 health with Prideful Mirrage mode 2 and a death. It then checks slow
 * healing and the poison on a struck direwolf.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ThousandSpiritsPoisonSkillTest {
    @Test
    void blowsPoisonAndTheHolderSlowlyHeals() {
        String out = Host.run("ep 100000000", "learn stigma_thousand_spirits_poison", "learn prideful_mirrage",
                "tick 5", "press prideful_mirrage 2", "die", "status", "tick 40", WOLF, "attack", "status",
                "forget stigma_thousand_spirits_poison", "tick 80", "status");
        sees(out, "Player (id 1): health 6.0/20.0", "Player (id 1): health 7.0/20.0",
                "direwolf (id 2): health 19.0/20.0 at 0.5 64.0 2.5, effect.minecraft.poison 2 (100)");
        // Once the stigma skill is forgotten, 80 more ticks still leave health at 7.0, so healing
        // has stopped.
        String last = out.substring(out.lastIndexOf("> status"));
        sees(last, "Player (id 1): health 7.0/20.0");
    }
}
