/*
 * Exercises Chronos, Lord of Stopped Time across its modes and checks the evolution chain that
 * leads to it and from it, reading each result from the Host.run transcript. The second test
 * compares positions in the output to show that each evolution happens only after a given command.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ChronosLordOfStoppedTimeSkillTest {
    @Test
    void chronosStopsTimeFreezesStoresDamageAndReturnsToTheMoment() {
        // Mode 0 stops time and ends the running Heavenly Acceleration, a second press resumes
        // time, and a third hits the 20s cooldown. Mode 1 freezes the villager, and mode 4 is used
        // before the first status.
        String out = Host.run("ep 1000000", "learn heavenly_acceleration", "learn chronos_lord_of_stopped_time",
                "spawn villager", "tick 5", "toggle heavenly_acceleration", "press chronos_lord_of_stopped_time 0", "tick 20",
                "press chronos_lord_of_stopped_time 0", "press chronos_lord_of_stopped_time 0",
                "press chronos_lord_of_stopped_time 1", "press chronos_lord_of_stopped_time 4", "status", "tick 300", "status",
                "press chronos_lord_of_stopped_time 2", "sneak on", "press chronos_lord_of_stopped_time 2", "sneak off",
                "hurt 5", "press chronos_lord_of_stopped_time 2", "press chronos_lord_of_stopped_time 3", "status");
        assertTrue(out.contains("A stronger Time Stop forced your acceleration to end.\n"
                + "[action bar] Time has stopped (10s)."), out);
        assertTrue(out.contains("Time resumes."), out);
        assertTrue(out.contains("Chronos Lord Of Stopped Time is on cooldown (20s)."), out);
        assertTrue(out.contains("entity.minecraft.villager is frozen for 15 seconds."), out);
        // That is 60000 below the 500000 maximum that 1000000 EP gives.
        assertTrue(out.contains("MP 440000/500000"), out);
        assertTrue(out.contains("villager (id 2): health 20.0/20.0"), out);
        // The villager first shows 20.0 and only reaches 18.0 after the 300-tick wait, which is
        // the 15 seconds of freezing at 20 ticks a second.
        assertTrue(out.contains("villager (id 2): health 18.0/20.0"), out);
        assertTrue(out.contains("No moment is stored. Sneak and use this mode to store one."), out);
        assertTrue(out.contains("This moment is stored."), out);
        assertTrue(out.contains("hit Player (health 15.0/20.0)\n> press chronos_lord_of_stopped_time 2\n"
                + "[action bar] You return to the stored moment."), out);
        assertTrue(out.contains("Time Beyond Time."), out);
        assertTrue(out.contains("Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5, effect.minecraft.speed 2 (200), "
                + "effect.minecraft.resistance 2 (200)"), out);
    }

    @Test
    void theWorldBecomesChronosOnlyForAnAwakenedOwnerAndChronosBecomesOverHeavenAtEightMillionEp() {
        String out = Host.run("learn the_world", "mastery the_world", "ep 2000000", "ep 2000001", "awaken hero", "ep 2000002",
                "mastery chronos_lord_of_stopped_time", "ep 7900000", "ep 8000000");
        // indexOf finds the first occurrence, so the evolution line cannot have come from the
        // earlier EP steps, and a missing line gives -1 and fails.
        assertTrue(out.indexOf("The World evolved into Chronos, Lord of Stopped Time.") > out.indexOf("> ep 2000002"), out);
        assertTrue(out.indexOf("Chronos evolved into The World Over Heaven, King of Temporal Dominion.")
                > out.indexOf("> ep 8000000"), out);
    }
}
