/*
 * Drives Jackpot Fever's modes in one script. With no Fever the roll and the domain are refused.
 * The Binding Vow trades health for a full Fever, and that Fever then pays for the roll, the train
 * and the domain, which a second press dismisses.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class JackpotFeverLordOfFortuneSkillTest {
    @Test
    void bindingVowFillsTheFeverThatTheRollTheTrainAndTheDomainSpend() {
        String out = Host.run("ep 1000000", "learn jackpot_fever_lord_of_fortune", "tick 5",
                "press jackpot_fever_lord_of_fortune 0", "press jackpot_fever_lord_of_fortune 1",
                "press jackpot_fever_lord_of_fortune 3", "status", "press jackpot_fever_lord_of_fortune 0",
                "press jackpot_fever_lord_of_fortune 0", "press jackpot_fever_lord_of_fortune 2",
                "press jackpot_fever_lord_of_fortune 1", "tick 100", "status", "press jackpot_fever_lord_of_fortune 1");
        assertTrue(out.contains("Not enough Fever (0/20)."), out);
        assertTrue(out.contains("Idle Death Gamble EX needs 25 Fever."), out);
        assertTrue(out.contains("Binding Vow: your life for a full Fever.\n> status\n"), out);
        assertTrue(out.contains("Player (id 1): health 1.0/20.0 at 0.5 64.0 0.5, effect.minecraft.strength 4"), out);
        // Either payout message passes, so the roll's outcome is not pinned down.
        assertTrue(out.contains("Fever Roll EX pays out across the board.") || out.contains("JACKPOT!"), out);
        assertTrue(out.contains("Jackpot Fever Lord Of Fortune is on cooldown (5s)."), out);
        assertTrue(out.contains("A train door appears. Open it before it leaves."), out);
        assertTrue(out.contains("[subtitle] Idle Death Gamble"), out);
        assertTrue(out.contains("[title] IDLE DEATH GAMBLE"), out);
        // MP is read after tick 100 with the domain open; ep 1000000 gives a 500,000 MP pool.
        assertTrue(out.contains("MP 210000/500000"), out);
        assertTrue(out.contains("Idle Death Gamble ended: dismissed by caster"), out);
    }
}
