/*
 * Checks Heavenly Acceleration's toggle, its Heaven's Motion mode and its evolution through
 * Host.run transcripts, reading day time from status to measure how fast time runs.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class HeavenlyAccelerationSkillTest {
    @Test
    void accelerationSpeedsTheBodyAndTheDayAndHeavensMotionNeedsIt() {
        // Mode 1 is pressed once before the toggle, which is refused, and later while the skill is
        // active; toggling off at the end returns time to normal speed.
        String out = Host.run("ep 200000", "learn heavenly_acceleration", "tick 5", "press heavenly_acceleration 1", "status",
                "toggle heavenly_acceleration", "tick 20", "status", "press heavenly_acceleration 1", "tick 40", "status",
                "press heavenly_acceleration 1", "toggle heavenly_acceleration", "tick 20", "status");
        assertTrue(out.contains("Heaven's Motion needs Heavenly Acceleration to be active.\n> status\n"
                + "[Host] MP 100000/100000"), out);
        assertTrue(out.contains("day time 85\n[Host] Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5, "
                + "effect.minecraft.speed 2 (35), effect.minecraft.haste 2 (35)\n"), out);
        assertTrue(out.contains("Heaven's Motion: Momentum 20/20, time at 6x."), out);
        // Day time goes from 85 to 325 over tick 40: that is 240 ticks of day for 40 real ones,
        // the 6x that Motion reports.
        assertTrue(out.contains("MP 52000/100000, Aura 100000/100000, SHP 20, day time 325"), out);
        assertTrue(out.contains("effect.minecraft.resistance 1 (35)"), out);
        assertTrue(out.contains("Heavenly Acceleration is on cooldown (118s)."), out);
        // 345 is 325 plus the final 20 ticks at normal speed.
        assertTrue(out.contains("day time 345"), out);
    }

    @Test
    void masteredAccelerationBecomesMadeInHeavenOnlyForAnAwakenedOwner() {
        String out = Host.run("learn heavenly_acceleration", "mastery heavenly_acceleration", "ep 3000000", "ep 3000001");
        assertFalse(out.contains("evolved"), out);
        out = Host.run("learn heavenly_acceleration", "mastery heavenly_acceleration", "awaken hero", "ep 1900000",
                "ep 2000000");
        // indexOf finds the first evolution message, so it must follow the ep 2000000 line and
        // cannot have come after ep 1900000.
        assertTrue(out.indexOf("Heavenly Acceleration evolved into Made in Heaven, Lord of Acceleration.") > out.indexOf("> ep 2000000"), out);
    }
}
