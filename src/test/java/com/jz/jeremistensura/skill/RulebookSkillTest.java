/*
 * Takes one Rulebook rule through its life on a spawned direwolf: written from the menu, applied,
 * listed and revoked.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class RulebookSkillTest {
    @Test
    void aRuleIsWrittenAppliedListedAndRevoked() {
        // The first click 0 picks the condition. Mode 1 applies it and mode 2 lists the active
        // rules. The last click 0 revokes rule 0, which empties the list.
        String out = Host.run("learn rulebook", "tick 5", WOLF, "press rulebook", "click 0",
                "press rulebook 1", "press rulebook 2", "click 0");
        sees(out, "[Menu] Rulebook — Write Rule", "0. Condition: Do not attack",
                "Rule applied to entity.tensura.direwolf: Do not attack → Lashing (60s).",
                "0. entity.tensura.direwolf: Do not attack → Lashing - 60s left", "Rule revoked.", "0. No active rules");
    }
}
