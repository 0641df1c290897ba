/*
 * Checks three ocean skills and the Ocean Grim Reaper Scythe. Each test presses skill modes in a
 * scripted run and looks for the messages, health values and MP totals left in the transcript.
 */
package com.jz.jeremistensura.domain;

import static com.jz.jeremistensura.domain.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class OceanSkillsTest {
    @Test
    void oceanMemoryLinksASubordinateTurnsAsideBlowsAndHoldsStillUntilItsMagiculesRunOut() {
        // Mode 2 first asks for a target, then links the spawned villager, then reports the
        // cooldown. Mode 1 turns Undertow on, so the first 5 damage is turned aside; after the
        // next mode 1 press, the hit lands and leaves 20 - 5 = 15. Mode 3 then holds still until
        // the lowered EP runs its MP out within 20 ticks.
        String out = Host.run("learn ocean_memory", "ep 100000", "tick 5", "press ocean_memory 2", "spawn villager",
                "press ocean_memory 2", "press ocean_memory 2", "press ocean_memory 1", "hurt 5", "press ocean_memory 1",
                "hurt 5", "press ocean_memory 3", "ep 4000", "tick 20");
        has(out, "Look at a target to link it.", "Ocean's Burden linked entity.minecraft.villager.",
                "Ocean Memory is on cooldown (180s).", "Undertow: ON", "could not hurt Player (health 20.0/20.0)",
                "hit Player (health 15.0/20.0)", "Absolute Stillness engaged. Activate it again to release.",
                "Absolute Stillness ended: not enough MP.");
    }

    @Test
    void hadalLordSealsATargetInMarianaPrisonAndOpensMarianaDescent() {
        // The first prison press has no target; the second seals the villager, and the status
        // shows MP 150000/200000. Mode 7 is refused at 400000 EP and works at 2000000. Holding
        // mode 2 for 65 ticks opens Mariana Descent, which is then dismissed.
        String out = Host.run("learn hadal_lord_of_the_abyss", "ep 400000", "tick 5", "press hadal_lord_of_the_abyss 1",
                "spawn villager", "press hadal_lord_of_the_abyss 1", "status", "press hadal_lord_of_the_abyss 7",
                "ep 2000000", "press hadal_lord_of_the_abyss 7", "hold hadal_lord_of_the_abyss 2", "tick 65",
                "/jeremistensura domain status", "/jeremistensura domain dismiss");
        has(out, "Mariana Prison needs a target.", "entity.minecraft.villager was sealed inside Mariana Prison for 90 seconds.",
                "MP 150000/200000", "Not enough Magicules for Crush Depth.", "ULTIMATE ART — CRUSH DEPTH",
                "[title] MARIANA DESCENT", "Active: Mariana Descent | ", "Mariana Descent ended: dismissed by caster");
    }

    @Test
    void odLagunaFillsItsBlessingArchiveElevatesOneAndAnswersWithAMiracle() {
        // Mode 0 receives a blessing, and mode 3 meets the full slots. After a 10-damage hit
        // leaves health at 10, mode 1 answers with a Miracle, and the status shows full health
        // with regeneration and MP at 745000/1000000.
        String out = Host.run("learn od_laguna_lord_of_divine_protection", "ep 2000000", "tick 5",
                "press od_laguna_lord_of_divine_protection 0", "press od_laguna_lord_of_divine_protection 3", "spawn villager",
                "hurt 10", "press od_laguna_lord_of_divine_protection 1", "status");
        has(out, "Received Divine Blessing: Fire Resistance", "All Blessing Slots are occupied.",
                "into a Nullification.", "hit Player (health 10.0/20.0)", "Od Laguna answered with a Miracle.",
                "MP 745000/1000000", "health 20.0/20.0 at 0.5 64.0 0.5, effect.minecraft.regeneration 3 (600)");
    }

    @Test
    void theOceanGrimReaperScytheCutsDownAnIronGolemInTwoBlows() {
        // The first blow takes the golem from 100 to 36, dealing 64, and the second blow kills it.
        String out = Host.run("give ocean_grim_reaper_scythe", "select 1", "spawn iron_golem", "tick 20", "attack", "tick 20",
                "attack");
        has(out, "Holding 1 Ocean Grim Reaper Scythe", "Attacked entity.minecraft.iron_golem (health 36.0/100.0)",
                "Attacked entity.minecraft.iron_golem (dead)");
    }
}
