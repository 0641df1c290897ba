/*
 * Checks Reader's Character Comprehension (CC): its commands, its growth near a target, and the
 * wiki or bookmark that pressing the skill opens with or without sneaking.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ReaderSkillTest {
    /**
     * Prefix of the cc command; callers append get, set or add, then the target selector and any
     * amount.
     */
    private static final String CC = "/jeremistensura reader cc Player ";
    private static final String THE_WOLF = " @e[type=tensura:direwolf,limit=1]";

    @Test
    void comprehensionGrowsNearbyAndOpensTheWikiAndBookmark() {
        // CC goes from 150 to 151 over tick 200 beside the wolf, and adding 9.4 is shown as 160.
        String out = Host.run("learn reader", "tick 5", WOLF, "press reader", CC + "set" + THE_WOLF + " 150",
                "sneak on", "press reader", "sneak off", "press reader", "tick 200", CC + "get" + THE_WOLF,
                CC + "add" + THE_WOLF + " 9.4", "/jeremistensura admin probability Player add 30");
        sees(out, "Bookmark needs 100 Character Comprehension of entity.tensura.direwolf.",
                "[Character Wiki] entity.tensura.direwolf (CC 150)", "HP 20/20  EP 0  MP 0  Aura 0", "Skills: none",
                "There is nothing in this character you could bookmark.",
                "Player's Character Comprehension of entity.tensura.direwolf: 151 CC",
                "Player's Character Comprehension of entity.tensura.direwolf: 160 CC", "Player has 30 Probability.");
    }

    @Test
    void comprehensionCommandsRefuseWithoutReaderOrALivingTarget() {
        // set -5 is refused by the argument's lower bound of 0, while add -9999 is accepted and
        // leaves 0 CC.
        String out = Host.run(WOLF, CC + "get" + THE_WOLF, "/jeremistensura oldest cc Player get" + THE_WOLF,
                "learn reader", CC + "set" + THE_WOLF + " -5", CC + "add" + THE_WOLF + " -9999", "spawn item",
                CC + "get @e[type=item,limit=1]");
        sees(out, "Player has neither Reader nor The Oldest Dream.", "Player does not have The Oldest Dream.",
                "Double must not be less than 0.0, found -5.0",
                "Player's Character Comprehension of entity.tensura.direwolf: 0 CC",
                "Character Comprehension targets must be loaded living entities.");
    }
}
