/*
 * Runs Last Judgement's hold, its modes and Last Breath against a spawned colossus in one Host.run
 * script, and checks the transcript with sees.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class LastJudgementSkillTest {
    private static final String LJ = "last_judgement_lord_of_consequence";

    @Test
    void itsModesJudgeTheTargetAndLastBreathHoldsOffDeathForFifteenSeconds() {
        // die under Last Breath leaves the player at 1.0 health; tick 320, more than fifteen
        // seconds, lets the breath run out and the death follow.
        String out = Host.run("ep 100000000", "learn " + LJ, "tick 5", "spawn tensura:elemental_colossus",
                "hold " + LJ, "tick 3", "release " + LJ, "press " + LJ + " 1", "press " + LJ + " 5",
                "press " + LJ + " 6", "status", "press " + LJ + " 3", "die", "status", "tick 320", "status");
        sees(out, "is judged blue.", "No Mercy.", "The Final Corridor needs Really Bad Time 5 (0), 5 KARMA (",
                "MP 49943000/50000000", "Last Breath: fifteen seconds to finish this.",
                "Player (id 1): health 1.0/20.0 at 0.5 64.0 10.5", "Your last breath runs out.", "Player died");
    }
}
