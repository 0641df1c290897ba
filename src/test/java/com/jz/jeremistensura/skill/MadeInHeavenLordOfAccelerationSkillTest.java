/*
 * Checks Made in Heaven's staged world acceleration, its modes against a direwolf, and both
 * evolutions through Host.run transcripts read with sees and neverSees.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class MadeInHeavenLordOfAccelerationSkillTest {
    private static final String MIH = "made_in_heaven_lord_of_acceleration";

    @Test
    void toggledItSpeedsUpTheWorldStageByStageAndItsModesWork() {
        // With the toggle on, 200 ticks bring day time to 1000 at stage 1; after toggling off, 10
        // more ticks leave it at 1035.
        String out = Host.run("ep 100000000", "learn " + MIH, "toggle " + MIH, "tick 200", "status",
                "press " + MIH + " 2", WOLF, "press " + MIH + " 1", "press " + MIH + " 0", "status", "tick 5",
                "toggle " + MIH, "tick 10", "status");
        // Mode 0 moves the player 10 blocks along z, to 10.5.
        sees(out, "Time begins to accelerate.", "Acceleration stage 1/20", "day time 1000",
                "effect.minecraft.speed 3", "No weaker stopped time holds you.",
                "entity.tensura.direwolf's fate races toward its end.",
                "direwolf (id 2): health 18.0/20.0 at 0.5 64.0 2.5, effect.minecraft.wither 2",
                "MP 49940000/50000000", "at 0.5 64.0 10.5", "day time 1035");
    }

    @Test
    void masteredHeavenlyAccelerationEvolvesIntoItAndMasteredItEvolvesFurther() {
        String out = Host.run("ep 1000000", "learn heavenly_acceleration", "mastery heavenly_acceleration",
                "ep 3000000", "awaken hero", "ep 3000001", "mastery " + MIH, "ep 9000000", "ep 9000001");
        sees(out, "Heavenly Acceleration evolved into Made in Heaven, Lord of Acceleration.",
                "Made in Heaven evolved into New Heaven, King of Universal Acceleration.");
        // The text before awaken hero covers mastery and 3,000,001 EP but no evolution into Made
        // in Heaven, so awakening is required.
        SkillHostChecks.neverSees(out.substring(0, out.indexOf("> awaken hero")), "evolved into Made in Heaven");
    }
}
