/*
 * Tests how long Usurper copies of Bob's skills last under the permanentUniquePlusCopying game
 * rule. Every script runs after the shared BOB prefix, which puts Bob with Survivor at z 3.5 and
 * gives Player Usurper, using 5 ticks.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.neverSees;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

/** Bob stands in front of Player, who plunders his skills with Tensura's Usurper. */
class SkillCopyTest {
    private static final String[] BOB = {"join Bob", "as Bob learn tensura:survivor", "as Bob tp 0.5 64 3.5",
            "learn tensura:usurper", "tick 5"};

    /**
     * Joins BOB and the given lines into one array, BOB first, so each test starts from the same
     * setup.
     */
    private static String run(String... lines) {
        String[] all = new String[BOB.length + lines.length];
        System.arraycopy(BOB, 0, all, 0, BOB.length);
        System.arraycopy(lines, 0, all, BOB.length, lines.length);
        return Host.run(all);
    }

    @Test
    void aPlunderedUniqueSkillFadesAfterTenMinutesWhenTheGameRuleForbidsPermanentCopies() {
        // Survivor is usurped at tick 5. With copies not permanent, it expires 12000 ticks (ten
        // minutes) later, at tick 12005 = 5 + 11990 + 10.
        String out = run("gamerule permanentUniquePlusCopying false", "press tensura:usurper", "tick 11990",
                "press tensura:survivor", "tick 10", "press tensura:survivor");
        sees(out, "Usurped Survivor.", "(server tick 12005)\n> press tensura:survivor\n[action bar] You have not learned tensura:survivor.");
        // A single refusal means the press at tick 11995 still worked.
        assertEquals(1, out.split("You have not learned", -1).length - 1, out);
    }

    @Test
    void copiesStayWhilePermanentCopyingIsOnAndNonUniqueOrNonCopiedSkillsStayAlways() {
        // Survivor is usurped while the rule is still on. Water Breathing is usurped at tick 1205,
        // after the rule is off. Observer is learned normally.
        String out = run("press tensura:usurper", "gamerule permanentUniquePlusCopying false", "as Bob learn tensura:water_breathing",
                "learn tensura:observer", "tick 1200", "press tensura:usurper", "tick 12000", "press tensura:survivor",
                "press tensura:water_breathing", "press tensura:observer");
        // 5 + 1200 + 12000 = 13205 ticks, which is more than ten minutes after both usurps, yet
        // every press still works.
        sees(out, "Usurped Survivor.", "Usurped Water Breathing.", "Learned Observer.", "(server tick 13205)");
        neverSees(out, "You have not learned");
    }
}
