/*
 * Runs Equivalent Exchange and Janus through Host.run scripts and reads the transcripts for the
 * exchange messages, the MP left and whether a skill can still be forgotten. A failed forget shows
 * that an ability left the player; a successful one shows that it stayed or came back.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExchangeSkillsTest {
    @Test
    void equivalentExchangeSwapsWhatMayMoveBothWaysForItsPrice() {
        // ep 250000 gives a 125,000 MP pool, so one 100,000 MP exchange leaves 25,000. The later
        // ep 150000 caps the pool at 75,000, below that price, and the refusal near the end relies
        // on this.
        String out = Host.run("ep 250000", "learn equivalent_exchange", "learn false_mirage", "learn stigma_armed_zone",
                "learn chronos_lord_of_stopped_time", "tick 5", "press equivalent_exchange", "spawn villager",
                "press equivalent_exchange", "status", "forget false_mirage", "forget stigma_armed_zone",
                "forget chronos_lord_of_stopped_time", "tick 1200", "press equivalent_exchange", "press equivalent_exchange",
                "forget false_mirage", "learn false_mirage", "ep 150000", "tick 1200", "press equivalent_exchange",
                "/jeremistensura obtain equivalent_exchange");
        assertTrue(out.contains("Look at the entity to exchange with."), out);
        assertTrue(out.contains("Exchanged 1 for 0 abilities with entity.minecraft.villager."), out);
        assertTrue(out.contains("MP 25000/125000"), out);
        assertTrue(out.contains("Could not forget jeremis_tensura:false_mirage."), out);
        assertTrue(out.contains("Forgot jeremis_tensura:stigma_armed_zone."), out);
        assertTrue(out.contains("Forgot jeremis_tensura:chronos_lord_of_stopped_time."), out);
        // The second exchange with the same villager returns False Mirage, which is why forgetting
        // it afterwards succeeds.
        assertTrue(out.contains("Exchanged 0 for 1 abilities with entity.minecraft.villager."), out);
        assertTrue(out.contains("Equivalent Exchange is on cooldown (60s)."), out);
        assertTrue(out.contains("Forgot jeremis_tensura:false_mirage."), out);
        assertTrue(out.contains("Not enough Magicules. Exchange costs 100,000 MP."), out);
        // Two exchanges with one villager count as one distinct partner.
        assertTrue(out.contains("Exchange with 20 distinct entities (1/20)"), out);
    }

    @Test
    void janusMovesUltimatesForHalfThePriceAndCoolsDownFaster() {
        String out = Host.run("ep 150000", "learn janus_lord_of_exchange", "learn chronos_lord_of_stopped_time",
                "spawn villager", "tick 5", "press janus_lord_of_exchange", "status", "press janus_lord_of_exchange",
                "forget chronos_lord_of_stopped_time");
        assertTrue(out.contains("Exchanged 1 for 0 abilities with entity.minecraft.villager."), out);
        // ep 150000 gives 75,000 MP and Janus spends 50,000, half the 100,000 that Equivalent
        // Exchange charges.
        assertTrue(out.contains("MP 25000/75000"), out);
        assertTrue(out.contains("Janus Lord Of Exchange is on cooldown (30s)."), out);
        assertTrue(out.contains("Could not forget jeremis_tensura:chronos_lord_of_stopped_time."), out);
    }

    @Test
    void masteredExchangeBecomesJanusAtItsTwentiethDistinctPartner() {
        List<String> lines = new ArrayList<>(List.of("gamerule autoPaidService false", "ep 2000000",
                "learn equivalent_exchange", "mastery equivalent_exchange", "awaken demonlord", "tick 5"));
        for (int partner = 0; partner < 20; partner++) {
            // Each round spawns a new villager and relearns False Mirage, then waits 1200 ticks
            // before the next press.
            lines.addAll(List.of("kill", "spawn villager", "learn false_mirage", "press equivalent_exchange", "tick 1200"));
        }
        String out = Host.run(lines.toArray(String[]::new));
        // If the evolution message never appears, indexOf gives -1 and Math.max turns it into 0,
        // so the empty prefix makes the count below fail.
        String before = out.substring(0, Math.max(0, out.indexOf("Equivalent Exchange evolved into Janus, Lord of Exchange.")));
        // split with limit -1 yields one more piece than there are matches, so 21 pieces means
        // exactly 20 exchanges printed before the evolution.
        assertEquals(21, before.split("Exchanged 1 for 0 abilities", -1).length, out);
    }
}
