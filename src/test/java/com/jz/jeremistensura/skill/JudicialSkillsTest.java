/*
 * Checks Deadly Sentencing and Judgement, Lord of Divine Law through Host.run transcripts: what
 * their modes cost, the refusals when a target or MP is missing, and the court that opens once a
 * villager has hurt the player.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class JudicialSkillsTest {
    @Test
    void deadlySentencingSummonsTheGavelAndOpensTheCourtOnAnOffender() {
        String out = Host.run("ep 1000000", "learn deadly_sentencing", "tick 5", "press deadly_sentencing 0", "status",
                "select 0", "press deadly_sentencing 0", "toggle deadly_sentencing", "press deadly_sentencing 1",
                "spawn villager", "hurt 1", "press deadly_sentencing 1", "tick 100");
        // Summoning the gavel takes 5,000 of the 500,000 MP that ep 1000000 gives.
        assertTrue(out.contains("MP 495000/500000"), out);
        assertTrue(out.contains("Holding 1 Gavel"), out);
        assertTrue(out.contains("Deadly Sentencing is on cooldown (1s)."), out);
        assertTrue(out.contains("Deadly Sentencing cannot be toggled."), out);
        assertTrue(out.contains("Look directly at a defendant within 24 blocks."), out);
        assertTrue(out.contains("[subtitle] Deadly Sentencing"), out);
        assertTrue(out.contains("[JUDGEMAN] CHARGE 1: Assaulting another player."), out);
        assertTrue(out.contains("[title] DEADLY SENTENCING"), out);
    }

    @Test
    void divineLawCountsCrimesAndAnAdjournedCourtCoolsDownForTwentySeconds() {
        // hurt 1 gives the villager the charge the court reads; click 6 adjourns the court after
        // 100 ticks.
        String out = Host.run("ep 1000000", "learn judgement_lord_of_divine_law", "spawn villager", "hurt 1", "tick 5",
                "press judgement_lord_of_divine_law 2", "status", "press judgement_lord_of_divine_law 1", "tick 100", "click 6",
                "tick 105", "press judgement_lord_of_divine_law 1");
        assertTrue(out.contains("[action bar] 1\n"), out);
        // Mode 2 costs 20,000 MP, the Judgement price that the refusal in the last test names.
        assertTrue(out.contains("MP 480000/500000"), out);
        assertTrue(out.contains("[subtitle] Supreme Deadly Sentencing"), out);
        assertTrue(out.contains("[JUDGEMAN] The caster adjourned Divine Law with 0P collected."), out);
        // 105 ticks after the adjournment, about 5 of the 20 seconds have passed, leaving 15.
        assertTrue(out.contains("Judgement Lord Of Divine Law is on cooldown (15s)."), out);
    }

    @Test
    void judicialPowersRefuseWithoutTheirMagicules() {
        // ep 150000 leaves too little MP for either court, ep 30000 less than Judgement's 20,000,
        // and ep 8000 less than the gavel's 5,000.
        String out = Host.run("ep 150000", "learn deadly_sentencing", "learn judgement_lord_of_divine_law", "spawn villager",
                "hurt 1", "tick 5", "press deadly_sentencing 1", "press judgement_lord_of_divine_law 1", "ep 30000",
                "press judgement_lord_of_divine_law 2", "ep 8000", "press deadly_sentencing 0");
        assertTrue(out.contains("press deadly_sentencing 1\n[action bar] You do not have enough Magicules"), out);
        assertTrue(out.contains("press judgement_lord_of_divine_law 1\n[action bar] You do not have enough Magicules"), out);
        assertTrue(out.contains("Not enough Magicules. Judgement costs 20,000 MP."), out);
        assertTrue(out.contains("Not enough Magicules. Summon Gavel costs 5,000 MP."), out);
    }
}
