package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

/** The Avatar body copies its owner's Physical Attack Resistance, which halves melee hits unless Shatter Cut bypasses it. */
class ShatterCutTest {
    @Test
    void theScythesShatterCutLandsAFullBlowThroughResistanceButOnlyFromTheMainHand() {
        String out = Host.run("learn tensura:physical_attack_resistance", "learn avatar", "tick 5", "press avatar 0",
                "give ocean_grim_reaper_scythe", "give iron_sword", "select 2", "tick 20", "attack", "select 1", "tick 20",
                "tp 0.5 64 -1", "spawn villager", "attack", "attack");
        // One hit leaves the Avatar at 17.0 of 20. The other leaves it near 3.68, a full blow
        // through the copied resistance. Only the 3.68 prefix is matched, so trailing float digits
        // don't matter.
        sees(out, "Attacked entity.jeremis_tensura.avatar (health 17.0/20.0)", "Attacked entity.minecraft.villager (dead)",
                "Attacked entity.jeremis_tensura.avatar (health 3.68");
    }
}
