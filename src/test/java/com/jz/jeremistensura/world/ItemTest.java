package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ItemTest {
    @Test
    void spawnEggsSpawnTheirBodiesAndTheSealGavelAndHisSwordActOnUse() {
        String out = Host.run("select 0", "select 1", "give sponsor_severance_seal", "use",
                "select 2", "give player_bravo_spawn_egg", "use", "give npc_incarnation_spawn_egg", "use",
                "give secretive_plotter_spawn_egg", "use", "tick 2", "kill", "kill", "kill", "kill",
                "give gavel", "use", "use", "select 3", "give his_sword", "spawn iron_golem", "use", "attack", "use", "select 1");
        for (String text : new String[] {"Holding 1 Guidebook",
                "You have no NPC Sponsor contract or exhausted Sponsor selection to reset.", "Used Sponsor Severance Seal: FAIL",
                "Killed tidebrook (dead)", "Killed entity.jeremis_tensura.constellation_manifestation (dead)",
                "Used Gavel: CONSUME", "Used Long Gavel: CONSUME", "Used His Sword: CONSUME",
                "Attacked entity.minecraft.iron_golem (health 70.0/100.0)", "Used His Sword: FAIL", "Holding 1 Sponsor Severance Seal"}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
        assertEquals(3, out.split("Used Air: CONSUME", -1).length - 1, out);
        assertEquals(1, out.split("No entity to kill", -1).length - 1, out);
    }
}
