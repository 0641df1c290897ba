/*
 * Scripts one session that writes a rule in the rulebook menu, applies it to a villager and lets
 * time pass. It then learns the_law_lord_of_commandments and checks the messages, progress
 * counters and menu text that result.
 */
package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class RulebookTest {
    /**
     * Sent twice, after tick 150 and again after tick 900, so its progress text is printed at two
     * points in time.
     */
    private static final String PROGRESS = "/jeremistensura obtain the_law_lord_of_commandments";

    @Test
    void aWrittenRuleIsAppliedEnforcedAndCountedUntilItsTargetDiesThenTheLawWidensTheBook() {
        // The first press rulebook 1 comes before any villager exists, which is where the "Look at
        // the target" action bar is expected. The second press comes after spawn and attack.
        String out = Host.run("learn rulebook", "tick 5", "press rulebook 1", "press rulebook 0",
                "click 0", "click 0", "click 0", "click 0", "click 0", "click 4",
                "spawn villager", "attack", "tick 1", "press rulebook 1", "tick 150", PROGRESS, "tick 900", PROGRESS,
                "press rulebook 2", "learn the_law_lord_of_commandments", "tick 5", "press the_law_lord_of_commandments 0");
        // indexOf gives the first match or -1. early > 0 fails if the (0/250) counter is missing,
        // and late > early needs (5/250) printed after it. Together they force the enforcement
        // message to fall between the two readouts.
        int early = out.indexOf("Punish 250 violations (0/250)");
        int late = out.indexOf("Punish 250 violations (5/250)");
        for (String text : new String[] {"[action bar] Look at the target of the rule.", "Condition: Mend Your Wounds",
                "Rule written: Mend Your Wounds → Lashing (60s).",
                "Rule applied to entity.minecraft.villager: Mend Your Wounds → Lashing (60s).", "Apply 500 rules (1/500)",
                "Defeat 50 entities through rules (1/50)", "[Complete] Complete a battle without directly attacking",
                "Maintain five simultaneous rules (1/5)", "0. No active rules", "The Law — Write Commandment",
                "Active rules: 0 / 10 - Range 32 blocks"}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
        assertTrue(early > 0 && late > early && out.substring(early, late).contains("Rule enforced on entity.minecraft.villager."), out);
    }
}
