/*
 * Checks that a Lesser Ocean Spirit lacks inside_barrier, while the Hadal god of the sea has it
 * and, given 10,000,000 EP, deploys a 10-block barrier. Only command replies are tested.
 */
package com.jz.jeremistensura.race;

import static com.jz.jeremistensura.race.PlayerRaceTest.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

/** The water bonuses need the player in water, which the console cannot place. */
class OceanSpiritTest {
    @Test
    void onlyTheGodOfTheSeaCarriesTheInsideBarrier() {
        String out = Host.run("race lesser_ocean_spirit", "tick 5", "press inside_barrier", "race god_of_the_sea_hadal",
                "tick 5", "ep 10000000", "press inside_barrier");
        has(out, "Race set to Lesser Ocean Spirit.", "You have not learned jeremis_tensura:inside_barrier.",
                "Race set to God Of The Sea, Hadal.", "Inside Barrier deployed: 10 block radius");
    }
}
