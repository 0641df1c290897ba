/*
 * Checks New Heaven's New Universe mode, which needs Universal Acceleration at stage 20 and ends
 * in a loop back to the start unless the player logs out first.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class NewHeavenKingOfUniversalAccelerationSkillTest {
    private static final String NEW_HEAVEN = "new_heaven_king_of_universal_acceleration";

    @Test
    void newUniverseRunsAtStageTwentyThenLoopsEveryoneBack() {
        // tick 5 plus tick 3995 makes 4000 toggled ticks, enough for the stage 20 that the first
        // press lacked.
        String out = Host.run("ep 100000000", "learn " + NEW_HEAVEN, "toggle " + NEW_HEAVEN, "tick 5",
                "press " + NEW_HEAVEN + " 2", "tick 3995", "status", WOLF, "press " + NEW_HEAVEN + " 2", "tick 5",
                "status", "press " + NEW_HEAVEN + " 0", "press " + NEW_HEAVEN + " 1", "status", "tick 600", "status");
        // Day time moves 50 in the 5 ticks after New Universe starts, from 28002 to 28052; the
        // loop then returns the player from z 150.5 to 0.5.
        sees(out, "New Universe needs Universal Acceleration at stage 20.", "Acceleration stage 20/20",
                "day time 28002", "New Universe: the final acceleration begins.", "MP 49500000/50000000",
                "day time 28052", "Player (id 1): health 20.0/20.0 at 0.5 64.0 150.5", "No weaker stopped time holds you.",
                "The universe has completed its loop. A New Universe begins.",
                "Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5");
    }

    @Test
    void aLogoutEndsNewUniverseWithoutItsLoop() {
        String out = Host.run("ep 100000000", "learn " + NEW_HEAVEN, "toggle " + NEW_HEAVEN, "tick 4000",
                "press " + NEW_HEAVEN + " 2", "tick 5", "logout", "login", "tick 620", "status");
        sees(out, "New Universe: the final acceleration begins.", "day time 33012");
        // Even 620 ticks after login, more than the 600 that finished the loop above, no loop
        // message appears.
        SkillHostChecks.neverSees(out, "completed its loop");
    }
}
