/*
 * Checks Electrification's toggled current and its techniques, electrified attacks, the overload
 * of a body that rejects the current, and the paid-service training scenario. Each test reads one
 * Host.run transcript, and the second test runs the Host twice.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ElectrificationSkillTest {
    @Test
    void theCurrentCostsItsPriceAndPowersTheTechniques() {
        // 20000 EP is too little to start the current. After 3000000 EP, toggling spends exactly
        // the 25000 MP and 5000 Aura the refusal names, leaving 1475000 and 1495000 of 1500000.
        String out = Host.run("ep 20000", "learn electrification", "tick 5", "press electrification 2",
                "toggle electrification", "ep 3000000", "toggle electrification", "status", "press electrification 1",
                "spawn iron_golem", "press electrification 3", "sneak on", "press electrification 3", "status",
                "press electrification 5", "sneak off", "hold electrification 4", "tick 25", "status",
                "toggle electrification", "toggle electrification");
        assertTrue(out.contains("The current must be active."), out);
        assertTrue(out.contains("Electrification needs 25000 MP and 5000 Aura."), out);
        assertTrue(out.contains("MP 1475000/1500000, Aura 1495000/1500000"), out);
        assertTrue(out.contains("Electrical Dodge: ON"), out);
        assertTrue(out.contains("Sneak and look at a target in reach."), out);
        // Mode 3 needs sneaking and a target in reach. The strike takes the golem from 100 to 58.7
        // and paralyses it.
        assertTrue(out.contains("iron_golem (id 2): health 58.7/100.0 at 0.5 64.0 2.5, effect.tensura.paralysis 1 (60)"), out);
        assertTrue(out.contains("This technique needs mastered Electrification."), out);
        // Holding mode 4 for 25 ticks leaves the golem at 27.1 and moves it from z 2.5 to 6.1.
        assertTrue(out.contains("iron_golem (id 2): health 27.1/100.0 at 0.5 64.0 6.1"), out);
        assertTrue(out.contains("Electrification restarts in 10s."), out);
    }

    @Test
    void electrifiedFistsAndAnIncompatibleBodyOverloading() {
        String out = Host.run("ep 3000000", "learn electrification", "spawn iron_golem", "attack", "tick 10",
                "toggle electrification", "attack");
        // A bare hit removes 0.208 health; with the current on, the same attack kills the golem.
        assertTrue(out.contains("Attacked entity.minecraft.iron_golem (health 99.792/100.0)"), out);
        assertTrue(out.contains("Attacked entity.minecraft.iron_golem (dead)"), out);
        // At 200000 EP the body rejects the current and loses health while it runs. After the
        // 480-tick wait it overloads, lowering SHP to 17 and paralysing the player, and restarting
        // then takes 20s instead of 10s.
        out = Host.run("ep 200000", "learn electrification", "tick 5", "toggle electrification", "tick 20", "status",
                "tick 480", "status", "toggle electrification");
        assertTrue(out.contains("Your body rejects the current."), out);
        assertTrue(out.contains("Player (id 1): health 19.6/20.0"), out);
        assertTrue(out.contains("OVERLOAD! The current tears through your body."), out);
        assertTrue(out.contains("SHP 17,"), out);
        assertTrue(out.contains("effect.tensura.paralysis 2"), out);
        assertTrue(out.contains("Electrification restarts in 20s."), out);
    }

    @Test
    void kyrgiosStopsHisLethalCurrentDuringEnergyTraining() {
        String out = Host.run("/jeremistensura admin scenario training electrification start",
                "/jeremistensura admin StartPaidService", "close", "tick 5",
                "/jeremistensura admin scenario training electrification start", "close", "tick 5", "hurt 1", "status",
                "tick 20");
        // Starting training before the Paid Service only reports it dormant. Once the service has
        // started, the hurt leaves the player at 1 health with no MP or Aura, and the scenario
        // then fails.
        assertTrue(out.contains("Electrification training: dormant until the Paid Service begins."), out);
        assertTrue(out.contains("Kyrgios Rodgraim: Survive my current, then prove you can conduct it."), out);
        assertTrue(out.contains("MP 0/0, Aura 0/0, SHP 1,"), out);
        assertTrue(out.contains("Player (id 1): health 1.0/20.0"), out);
        assertTrue(out.contains("[Menu] SCENARIO FAILED — Sub Scenario — Energy Training"), out);
    }
}
