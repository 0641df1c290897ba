/*
 * Fires Red Fire Cannon without MP, at nothing and at a direwolf. It then checks that the last
 * status lists no direwolf and that the next press meets the cooldown.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.neverSees;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class RedFireCannonSkillTest {
    @Test
    void theBlastBurnsWhatItIsAimedAtAndThenCoolsDown() {
        String out = Host.run("learn red_fire_cannon", "press red_fire_cannon", "ep 100000000",
                "press red_fire_cannon", "tick 200", WOLF, "press red_fire_cannon", "status", "press red_fire_cannon");
        sees(out, "Not enough Magicules (5000 MP needed).", "The cannon's fire finds nothing.",
                "MP 49995000/50000000", "Red Fire Cannon is on cooldown (10s).");
        // Only the text from the last status on is searched, because earlier lines name the wolf.
        neverSees(out.substring(out.lastIndexOf("> status")), "direwolf");
    }
}
