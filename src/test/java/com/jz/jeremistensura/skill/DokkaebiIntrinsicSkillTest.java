/*
 * Checks the Dokkaebi race authorities, which stay dormant until the admin starts the Paid
 * Service. After that, Star Stream Sense, the Cap barrier, Bureau Detention and Probability
 * Judgment each act and show in the transcript. The second test varies race and movement state to
 * compare detention lengths.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DokkaebiIntrinsicSkillTest {
    @Test
    void dokkaebiAuthoritiesWakeWithThePaidServiceAndBuildAndRestoreTheirCells() {
        String out = Host.run("race dokkaebi_king", "tick 5", "press dokkaebi_star_stream_sense",
                "/jeremistensura admin StartPaidService", "close", "tick 5", "sneak on", "press dokkaebi_star_stream_sense",
                "useblock 3 64 0", "press dokkaebi_cap", "useblock 3 64 0", "press dokkaebi_cap", "spawn iron_golem",
                "press dokkaebi_star_stream_sense", "sneak off", "press dokkaebi_star_stream_sense", "status",
                "press dokkaebi_bureau_detention", "useblock 2 64 2", "tick 600", "useblock 2 64 2",
                "/jeremistensura admin probability Player set 1000000", "learn dokkaebi_probability_judgment",
                "press dokkaebi_probability_judgment", "/jeremistensura admin probability Player get");
        assertTrue(out.contains("Dokkaebi authority lies dormant until the Paid Service begins."), out);
        // The block at 3 64 0 reads as a barrier only while the Cap is open and as air once it is
        // dismissed.
        assertTrue(out.contains("Dokkaebi Cap opened.\n> useblock 3 64 0\n[Host] Used dokkaebi_barrier at 3 64 0"), out);
        assertTrue(out.contains("Dokkaebi Cap dismissed.\n> useblock 3 64 0\n[Host] Used air at 3 64 0"), out);
        assertTrue(out.contains("Dokkaebi Cap is on cooldown (60s)."), out);
        assertTrue(out.contains("entity.minecraft.iron_golem is marked as a Star Stream violator."), out);
        assertTrue(out.contains("Star Stream Sense: 1 ordinary beings, 0 sponsored Incarnations, 0 manifestations."), out);
        // Marking the golem as a violator gives it weakness and slowness for 1200 ticks.
        assertTrue(out.contains("effect.minecraft.weakness 2 (1200), effect.minecraft.slowness 2 (1200)"), out);
        // Detention places barrier blocks that are gone after the 600-tick wait, thirty seconds.
        assertTrue(out.contains("detained for 30 seconds.\n> useblock 2 64 2\n[Host] Used dokkaebi_barrier at 2 64 2"), out);
        assertTrue(out.contains("[Host] Used air at 2 64 2"), out);
        assertTrue(out.contains("Probability Judgment spent 100000 Probability."), out);
        // Setting Probability to 1000000 and spending 100000 leaves 900000.
        assertTrue(out.contains("Player has 900000 Probability."), out);
    }

    @Test
    void aSneakingSprintingGreatDokkaebiAndKingUseBureauAndExecutiveBureauDetention() {
        String out = Host.run("race great_dokkaebi", "/jeremistensura admin StartPaidService", "tick 5", "spawn iron_golem",
                "sneak on", "sprint on", "press dokkaebi_star_stream_sense", "race dokkaebi_king", "spawn iron_golem",
                "press dokkaebi_star_stream_sense");
        // The great dokkaebi detains for 30 seconds and the king for 60.
        assertTrue(out.contains("iron_golem is detained for 30 seconds."), out);
        assertTrue(out.contains("iron_golem is detained for 60 seconds."), out);
    }
}
