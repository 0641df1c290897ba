/*
 * Runs the reader, oldest, probability and obtain commands and checks what they print. The first
 * test follows one villager's Character Comprehension: it is refused without the skill, set to 50,
 * raised by 25 to 75, refuses a negative value, and fails to find the villager once it is killed.
 * The same test then moves probability from 100 by -30 to 70. The second test checks the evolution
 * checklists that obtain prints for Returner and Reader, and the message for an unknown skill
 * name.
 */
package com.jz.jeremistensura.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ReaderCommandTest {
    /**
     * Appended to each reader command; with limit=1 it picks the one spawned villager.
     */
    private static final String VILLAGER = " @e[type=villager,limit=1]";

    @Test
    void characterComprehensionAndProbabilityAreReadAndChanged() {
        // The first get runs before learn reader, so it is refused. The oldest query still fails
        // after learning, because only Reader was learned.
        String out = Host.run("spawn villager", "/jeremistensura reader cc Player get" + VILLAGER, "learn reader",
                "/jeremistensura reader cc Player set" + VILLAGER + " 50", "/jeremistensura reader cc Player add" + VILLAGER + " 25",
                "/jeremistensura reader cc Player get" + VILLAGER, "/jeremistensura oldest cc Player get" + VILLAGER,
                "/jeremistensura reader cc Player set" + VILLAGER + " -5", "kill", "/jeremistensura reader cc Player get" + VILLAGER,
                "/jeremistensura admin probability Player set 100", "/jeremistensura admin probability Player add -30",
                "/jeremistensura admin probability Player get", "/jeremistensura admin probability Player set -1");
        assertTrue(out.contains("Player has neither Reader nor The Oldest Dream."), out);
        assertTrue(out.contains("Character Comprehension of entity.minecraft.villager: 50 CC\n> /jeremistensura reader cc Player add"
                + VILLAGER + " 25\nPlayer's Character Comprehension of entity.minecraft.villager: 75 CC"), out);
        assertTrue(out.contains("get" + VILLAGER + "\nPlayer's Character Comprehension of entity.minecraft.villager: 75 CC"), out);
        assertTrue(out.contains("Player does not have The Oldest Dream."), out);
        // A negative amount fails the argument's lower bound of 0.0 before the command acts.
        assertTrue(out.contains("Double must not be less than 0.0, found -5.0"), out);
        // After kill, the same selector matches nothing.
        assertTrue(out.contains("> kill\n[Host] Killed entity.minecraft.villager (dead)\n> /jeremistensura reader cc Player get"
                + VILLAGER + "\nNo entity was found"), out);
        assertTrue(out.contains("Player has 100 Probability.\n> /jeremistensura admin probability Player add -30\nPlayer has 70 Probability."), out);
        // The plain get after the add must print 70, showing that 100 - 30 was stored and not only
        // echoed.
        assertTrue(out.contains("get\nPlayer has 70 Probability.") && out.contains("found -1.0"), out);
    }

    @Test
    void obtainShowsTheSkillsChecklist() {
        // Breaking three seals gives the 3/20 count, and no Holy Weapon was made, so that item
        // shows as inactive.
        String out = Host.run("/jeremistensura admin StartPaidService", "/jeremistensura admin returner setphase Player sealed_returner",
                "/jeremistensura admin returner breakseal Player 3", "/jeremistensura obtain returner",
                "learn reader", "/jeremistensura obtain reader", "/jeremistensura obtain nonsense");
        assertTrue(out.contains("Returner + Red Fire Cannon → Disaster of Questions — evolution progress"), out);
        assertTrue(out.contains("[Incomplete] Break 20 seals (3/20)"), out);
        assertTrue(out.contains("[Incomplete] Have an active Holy Weapon (inactive)"), out);
        assertTrue(out.contains("Reader → The Oldest Dream — evolution progress\n[Complete] Possess Reader (possessed)"), out);
        assertTrue(out.contains("[Complete] Paid Service active (active)"), out);
        assertTrue(out.contains("Unknown skill: nonsense"), out);
    }
}
