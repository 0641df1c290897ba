/*
 * Wounds a direwolf, puts the Mend Your Wounds commandment on it, and waits 220 ticks (11 seconds)
 * for the rule to be enforced.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class TheLawLordOfCommandmentsSkillTest {
    private static final String LAW = "the_law_lord_of_commandments";

    @Test
    void mendYourWoundsPunishesAWoundedTargetThatDoesNotHeal() {
        // The wolf is hit first so that it is wounded; the final status shows 13.8 health after
        // the enforcement.
        String out = Host.run("learn " + LAW, "tick 5", WOLF, "attack", "press " + LAW + " 3", "tick 220", "status");
        sees(out, "Commandment applied to entity.tensura.direwolf: Mend Your Wounds → Lashing (60s).",
                "Rule enforced on entity.tensura.direwolf.", "direwolf (id 2): health 13.8/20.0");
    }
}
