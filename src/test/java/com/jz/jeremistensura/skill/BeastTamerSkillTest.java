/*
 * Runs one long Beast Tamer script and checks its transcript. It covers the refusals with nothing
 * in sight, with nothing stored and with a villager targeted, then taming, fusing, toggling,
 * storing and releasing an iron golem. The texts are matched with contains, so their order is not
 * checked except inside a single multi-line string.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class BeastTamerSkillTest {
    @Test
    void aBeastIsTamedOnceFusedStoredAndReleasedWhileVillagersAndStrangersAreRefused() {
        String out = Host.run("learn beast_tamer", "ep 1000000", "tick 5", "press beast_tamer 0", "press beast_tamer 2",
                "press beast_tamer 1", "spawn villager", "press beast_tamer 0", "kill", "spawn iron_golem", "press beast_tamer 0",
                "press beast_tamer 0", "press beast_tamer 1", "status", "press beast_tamer 1", "press beast_tamer 3",
                "press beast_tamer 2", "status", "press beast_tamer 2", "status");
        for (String text : new String[] {"> press beast_tamer 0\n[action bar] No eligible wild beast is in sight.",
                "No beast is stored.", "Look at one of your active beasts.",
                "> spawn villager\n[Host] Spawned entity.minecraft.villager (id 2)\n> press beast_tamer 0\n[action bar] No eligible",
                "The beast accepted your command.", "You already attempted to tame this beast.",
                "Your soul fused with Player's entity.minecraft.iron_golem.", "effect.minecraft.strength 2 (12000)",
                "Beast Fusion: OFF", "Beast King's Sensitivity: ON", "Released the newest stored beast.",
                "[Host] Player's entity.minecraft.iron_golem (id 4): health 100.0/100.0"}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
        // After storing, status lists only the player, still carrying the fusion's strength and
        // resistance, and the next echoed "> press" shows no golem line. The released golem later
        // returns as id 4 because the villager took 2 and the first golem 3.
        assertTrue(out.contains("Beast stored. 1/6\n> status\n[Host] MP 500000/500000, Aura 500000/500000, SHP 20, day time 5\n"
                + "[Host] Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5, effect.minecraft.strength 2 (12000), "
                + "effect.minecraft.resistance 1 (12000)\n> press"), out);
    }
}
