/*
 * Covers The Oldest Dream. It is reached by mastering Reader, never granted directly, and keeps
 * Reader's Character Comprehension and the player's Probability. Its numbered modes include Dream
 * Rewrite.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.PAID;
import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class TheOldestDreamSkillTest {
    private static final String DREAM = "the_oldest_dream";

    @Test
    void masteredReaderBecomesTheOldestDreamKeepingComprehensionAndProbability() {
        // Learning the skill directly is refused, so the first cc query finds that the player has
        // no such skill.
        String out = Host.run(PAID, "learn " + DREAM, "tick 2", "/jeremistensura oldest cc Player get @p",
                "learn reader", WOLF, "/jeremistensura reader cc Player set @e[type=tensura:direwolf,limit=1] 150",
                "/jeremistensura admin probability Player set 200", "mastery reader", "ep 200000000", "ep 200000001", "tick 5",
                "/jeremistensura oldest cc Player get @e[type=tensura:direwolf,limit=1]",
                "/jeremistensura admin probability Player get", "sneak on", "press " + DREAM);
        // The CC of 150 set through Reader and the Probability of 200 both survive the evolution.
        sees(out, "The Oldest Dream cannot be granted this way.", "Player does not have The Oldest Dream.",
                "Reader → The Oldest Dream", "Player's Character Comprehension of entity.tensura.direwolf: 150 CC",
                "Player has 200 Probability.", "[Character Wiki] entity.tensura.direwolf (CC 150)");
    }

    @Test
    void itsModesWriteSkillsInAndDreamRewriteDrainsProbabilityUntilItEnds() {
        // Mode 6 fails first for lack of Probability. After Probability is set to 30, click 4
        // writes Chronos in.
        String out = Host.run(PAID, "ep 200000000", "learn reader", "mastery reader", "ep 100000000", "tick 5",
                WOLF, "press " + DREAM + " 1", "press " + DREAM + " 2", "press " + DREAM + " 3", "press " + DREAM + " 4",
                "status", "press " + DREAM + " 5", "click 3", "press " + DREAM + " 6", "click 3",
                "/jeremistensura admin probability Player set 30", "press " + DREAM + " 6", "click 4",
                "press chronos_lord_of_stopped_time 3", "tick 100", "/jeremistensura admin probability Player get",
                "press chronos_lord_of_stopped_time 3");
        // After 100 ticks the rewrite has drained Probability to 0 and ended, so Chronos is
        // unlearned again.
        sees(out, "The Story Archive will reveal itself after your first Story is completed.",
                "You step beyond observation.", "No narrator can write your fate for a minute.",
                "You stop reading entity.tensura.direwolf.", "effect.tensura.paralysis", "[Menu] Creator Bookmark",
                "Bookmark: Beast Tamer.", "Dream Rewrite needs Probability.",
                "Dream Rewrite: Chronos Lord Of Stopped Time is written into you.", "Time Beyond Time.",
                "The Dream Rewrite ends.", "Player has 0 Probability.",
                "You have not learned jeremis_tensura:chronos_lord_of_stopped_time.");
    }
}
