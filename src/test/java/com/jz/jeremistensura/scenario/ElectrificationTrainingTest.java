/*
 * Drives the Electrification energy-training sub scenario through Host.run. One test runs the path
 * from dormant, through the training, to the skill reward and a refused repeat. The other covers a
 * failure in which the student receives a lethal hit.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ElectrificationTrainingTest {
    private static final String START = "/jeremistensura admin scenario training electrification start";

    @Test
    void breakingKyrgiosDownTo1000HpGrantsElectrificationOnce() {
        // The first START comes before the Paid Service, so it must report the training as
        // dormant. The next two STARTs begin the training and are then refused as already active.
        // The final START, after the clearing attack, must report that the skill is already owned.
        String out = Host.run(START, "/jeremistensura admin StartPaidService", "give ocean_grim_reaper_scythe", "select 1",
                "tick 20", START, START, "attack", "tick 5", START);
        has(out, "Electrification training: dormant until the Paid Service begins.",
                "Kyrgios Rodgraim: Survive my current, then prove you can conduct it.", "Energy Training is already active.",
                "0. Sub Scenario – Energy Training - Active | S-Grade Scenario | 0/1",
                "SCENARIO CLEARED — Sub Scenario — Energy Training", "Reward - Permanent Extra Skill: Electrification",
                "You already possess Electrification.");
    }

    @Test
    void onlyTheStudentMayHurtKyrgiosAndHisLethalHitFailsTheTraining() {
        // An outside kill must leave Kyrgios at full health. The hurt that would be lethal leaves
        // the player at 1.0 health and fails the training.
        String out = Host.run("/jeremistensura admin StartPaidService", START, "kill", "hurt", "tick 5", START);
        has(out, "Killed Kyrgios Rodgraim (health 1024.0/1024.0)", "Story unlocked: Beaten by a dwarf.",
                "Kyrgios Rodgraim could not hurt Player (health 1.0/20.0)", "SCENARIO FAILED — Sub Scenario — Energy Training",
                "Failure - Kyrgios stopped the lethal hit");
        // Only the part of the output after tick 5 is searched, so finding the greeting there
        // shows the training can begin again after it fails.
        has(out.substring(out.indexOf("tick 5")), "Kyrgios Rodgraim: Survive my current");
    }
}
