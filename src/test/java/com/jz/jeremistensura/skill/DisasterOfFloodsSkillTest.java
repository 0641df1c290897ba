/*
 * Checks Disaster of Floods taming, storing, releasing and damage softening. It also checks that
 * Beast Tamer evolves into it only after the last EP step in the script.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DisasterOfFloodsSkillTest {
    @Test
    void floodsTamesDoublesItsBeastsHealthStoresThemAndSoftensBlows() {
        String out = Host.run("ep 10000", "learn disaster_of_floods", "spawn iron_golem", "tick 5", "press disaster_of_floods 0",
                "press disaster_of_floods 0", "tick 20", "status", "press disaster_of_floods 2", "spawn villager",
                "press disaster_of_floods 3", "tick 10", "hurt 4", "press disaster_of_floods 2", "status");
        assertTrue(out.contains("The beast accepted your command."), out);
        assertTrue(out.contains("You already attempted to tame this beast."), out);
        // An iron golem, shown elsewhere at 100 health, has 200 once tamed.
        assertTrue(out.contains("Player's entity.minecraft.iron_golem (id 2): health 200.0/200.0"), out);
        assertTrue(out.contains("Beast stored. 1/12"), out);
        assertTrue(out.contains("Beast King's Sensitivity: ON"), out);
        // With Sensitivity on, the villager's 4 damage lands as 2.
        assertTrue(out.contains("villager hit Player (health 18.0/20.0)"), out);
        assertTrue(out.contains("Released the newest stored beast."), out);
        // The released golem gets id 4, since the villager took 3.
        assertTrue(out.contains("Player's entity.minecraft.iron_golem (id 4): health 200.0/200.0"), out);
    }

    @Test
    void beastTamerBecomesFloodsOnlyWithAMillionEpBeastAndTwoMillionMagicules() {
        String out = Host.run("ep 12000000", "learn avatar", "learn beast_tamer", "tick 5", "press avatar 0",
                "ep 3000000", "ep 3000001", "press beast_tamer 0", "mastery beast_tamer", "ep 3000002",
                "ep 5000000");
        // The first evolution line must come after "> ep 5000000", so mastery and the 3000002 step
        // alone did not trigger it.
        assertTrue(out.indexOf("Beast Tamer evolved into Disaster of Floods.") > out.indexOf("> ep 5000000"), out);
    }
}
