/*
 * Walks One for All's Stockpile: with no mastered skill there is nothing to add, and a mastered
 * Red Fire Cannon is added by clicking its slot. The same generation cannot add a second time, and
 * passing the torch needs another player in view.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class OneForAllSkillTest {
    @Test
    void stockpileEntrustsOneMasteredSkillToTheLegacyOncePerGeneration() {
        String out = Host.run("learn one_for_all", "tick 5", "press one_for_all", "learn red_fire_cannon",
                "mastery red_fire_cannon", "press one_for_all", "click 0", "press one_for_all 1", "press one_for_all",
                "press one_for_all 2");
        sees(out, "This clean One for All lineage awakened an additional Unique Skill: ",
                "No eligible mastered Skills are available.", "0. Red Fire Cannon - Mastered",
                "Red Fire Cannon added to One for All.", "0. Red Fire Cannon - Player of the 1st generation",
                "Your generation already added Red Fire Cannon.", "Look directly at another player to pass the torch.");
    }
}
