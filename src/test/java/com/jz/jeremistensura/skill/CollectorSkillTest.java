/*
 * Checks Collector's messages and cooldowns from one Host.run transcript. Waits of 400 ticks,
 * twenty seconds, separate the targets so that earlier cooldowns have run out.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

/** A copy needs a mob that holds skills and is not plunder-protected; none such spawns here, so only refusals and misses run. */
class CollectorSkillTest {
    @Test
    void collectorRaisesEpRefusesStrongerOrProtectedTargetsAndOrderSixLocksTheTargetsSkills() {
        // Learning Collector lifts both maximums to 525000, while MP and Aura stay at the 500000
        // that 1000000 EP gives.
        String out = Host.run("ep 1000000", "learn collector", "status", "press collector 0", "press collector 1",
                "spawn iron_golem", "press collector 0", "press collector 1", "press collector 1", "kill", "tick 400",
                "/jeremistensura admin incarnation spawn ashveil_defender 0 64 2", "press collector 0", "press collector 0",
                "kill", "tick 400", "ep 30000", "spawn npc_dokkaebi", "tick 200", "press collector 0");
        for (String text : new String[] {"MP 500000/525000, Aura 500000/525000", "No valid collection target.",
                "No valid Order 6 target.", "The collection attempt failed.", "Target's EP is too high to collect from.",
                "Order 6 imposed 3s cooldowns.", "Collector is on cooldown (15s).",
                "Spawned preset NPC Incarnation Ashveil_.\n> press collector 0\n> press collector 0\n"
                        + "[action bar] Collector is on cooldown (20s)."}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
    }
}
