/*
 * Checks The World's Time Stop: its MP cost, hits held until time resumes, ending by itself after
 * 5 seconds, the cooldown, and evolution into Chronos.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class TheWorldSkillTest {
    @Test
    void timeStopHoldsTheWorldUntilPressedAgainThenTheStoredHitLands() {
        // The attack during the stop does no damage. After the second press and one tick, the held
        // hit has taken 1.0.
        String out = Host.run("ep 100000000", "learn the_world", "tick 5", WOLF, "press the_world", "tick 5",
                "attack", "status", "press the_world", "tick 1", "status", "press the_world");
        // 50,000,000 minus 49,990,000 is the 10,000 MP cost.
        sees(out, "Time has stopped (5s).", "MP 49990000/50000000",
                "Attacked entity.tensura.direwolf (health 20.0/20.0)", "Time resumes.",
                "direwolf (id 2): health 19.0/20.0", "The World is on cooldown (20s).");
    }

    @Test
    void timeStopNeedsMagiculesRunsOutByItselfAndMasteredEvolvesForATrueHero() {
        // tick 101 is one tick past the 100 ticks (5 seconds) the stop lasts, so the stop ends
        // without a press.
        String out = Host.run("learn the_world", "tick 5", "press the_world", "ep 3000000", WOLF,
                "press the_world", "attack", "tick 101", "status", "press the_world", "mastery the_world",
                "ep 3000001", "awaken hero", "ep 3000002");
        sees(out, "Not enough Magicules (10000 MP needed).", "Time has stopped (5s).",
                "direwolf (id 2): health 19.0/20.0", "The World is on cooldown (20s).",
                "The World evolved into Chronos, Lord of Stopped Time.");
        // Nothing evolves before awaken hero, so mastery and Magicules alone are not enough.
        SkillHostChecks.neverSees(out.substring(0, out.indexOf("> awaken hero")), "evolved");
    }
}
