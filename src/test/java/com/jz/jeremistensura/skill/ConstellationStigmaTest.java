/*
 * Tests the Stigma skills: the Armed Zone's effect on the user and a bystander, one pass over
 * every constellation Stigma in KINDS, and Combat Record's memory of a killer. The Host.run
 * transcripts are searched with contains, and one assertion counts occurrences by splitting.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConstellationStigmaTest {
    /**
     * Suffixes of the constellation Stigma skill ids. Each is learned and pressed once, and with
     * underscores replaced by spaces most must appear in a "Stigma: " line.
     */
    private static final List<String> KINDS = List.of("industrial_replication", "authority_of_the_underworld",
            "flames_of_judgment", "abyssal_dragon_flame", "divine_radiance", "unrestrained_heaven", "soul_tithe",
            "treasury_beneath_the_night", "celestial_annotation", "recorded_weakness", "storm_crown", "thunderous_decree",
            "broken_shackles", "heaven_defying_body");

    @Test
    void armedZoneShieldsTheUserAndStrikesAndSlowsOthersInside() {
        String out = Host.run("spawn villager", "learn stigma_armed_zone", "tick 5",
                "press stigma_armed_zone", "press stigma_armed_zone", "tick 20", "status");
        assertTrue(out.contains("Armed Zone deployed."), out);
        assertTrue(out.contains("Stigma Armed Zone is on cooldown (90s)."), out);
        assertTrue(out.contains("effect.minecraft.resistance 2"), out);
        // The villager two blocks ahead lost 4 health to the zone and is slowed.
        assertTrue(out.contains("villager (id 2): health 16.0/20.0 at 0.5 64.0 2.5, effect.minecraft.slowness 2"), out);
    }

    @Test
    void everyConstellationStigmaUsesItsPowerAndRefusesWithoutWhatItNeeds() {
        // Replication first refuses an empty hand, then turns the 3 held diamonds into 6, and the
        // next press hits its 300s cooldown. Recorded Weakness is pressed before the golem exists
        // so that its refusal shows.
        List<String> lines = new ArrayList<>(List.of("learn stigma_industrial_replication", "press stigma_industrial_replication",
                "give diamond 3", "select 1", "press stigma_industrial_replication", "select 1",
                "press stigma_industrial_replication", "learn stigma_recorded_weakness", "press stigma_recorded_weakness",
                "spawn iron_golem"));
        for (String kind : KINDS) lines.addAll(List.of("learn stigma_" + kind, "press stigma_" + kind));
        lines.addAll(List.of("status", "tick 20", "status", "forget stigma_heaven_defying_body", "status"));
        String out = Host.run(lines.toArray(String[]::new));
        assertTrue(out.contains("Hold a stackable item to replicate."), out);
        assertTrue(out.contains("Holding 6 Diamond"), out);
        assertTrue(out.contains("Stigma Industrial Replication is on cooldown (300s)."), out);
        assertTrue(out.contains("Look at a target."), out);
        assertTrue(out.contains("The treasury opens only at night."), out);
        for (String kind : KINDS) {
            // These two answer with their own lines, the night-only refusal and the held-item
            // count, rather than a "Stigma: " line.
            if (!kind.equals("treasury_beneath_the_night") && !kind.equals("industrial_replication")) {
                assertTrue(out.contains("Stigma: " + kind.replace('_', ' ')), kind + "\n" + out);
            }
        }
        assertTrue(out.contains("entity.minecraft.iron_golem: 80/100 HP, 0 EP"), out);
        assertTrue(out.contains("effect.minecraft.glowing 1"), out);
        assertTrue(out.contains("effect.minecraft.strength 2 (600), effect.minecraft.speed 2 (600)"), out);
        // Heaven Defying Body raises max health to 24, and forgetting it brings the maximum back
        // to 20.
        assertTrue(out.contains("Player (id 1): health 20.0/24.0"), out);
        assertTrue(out.contains("Player (id 1): health 20.0/20.0"), out);
    }

    @Test
    void combatRecordRemembersTheKillerAndSoftensItsNextBlows() {
        String out = Host.run("spawn villager", "hurt 100", "learn stigma_combat_record", "hurt 100", "hurt 4");
        // Splitting with limit -1 gives one more piece than there are matches, so 2 means the kill
        // before learning was not recorded.
        assertEquals(2, out.split("is recorded", -1).length, out);
        assertTrue(out.contains("Combat Record: entity.minecraft.villager is recorded."), out);
        // The next 4-damage blow lands as 3.6, leaving 16.4.
        assertTrue(out.contains("hit Player (health 16.4/20.0)"), out);
    }
}
