/*
 * Checks three special constellation skills through console scripts. Hero's Divinity cleaves only
 * under Emperor's Overdrive, tested alongside the maelstrom toggle. Fragmented Megiddo is refused
 * in daylight and yields an armor-stand count at night. Hero's Vessel raises maximum health only
 * while its upkeep lasts.
 */
package com.jz.jeremistensura.starstream;

import static com.jz.jeremistensura.starstream.CosmicAwakeningTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class SpecialConstellationTest {
    @Test
    void heroesDivinityCleavesOnlyDuringOverdriveAndTheMaelstromGrindsNearbyCreatures() {
        String out = Host.run("learn heros_divinity", "learn endless_maelstrom", "ep 100000", "spawn villager", "tick 5",
                "press heros_divinity 1", "press heros_divinity 0", "tick 2", "status", "press heros_divinity 1", "status",
                "toggle endless_maelstrom", "spawn villager", "tick 21", "status");
        has(out, "Cleave requires Emperor's Overdrive.", "effect.minecraft.strength 5 (", "MP 49500/50000, Aura 0/50000",
                "villager (id 3): health 10.0/20.0", "effect.minecraft.slowness 1");
        // Nothing printed after the last press mentions villager id 2, so that villager no longer
        // shows in the final status.
        assertTrue(!out.substring(out.lastIndexOf("> press heros_divinity 1")).contains("villager (id 2)"), out);
    }

    @Test
    void megiddoRefusesAClearOverworldDayAndRainsAtNight() {
        String out = Host.run("learn fragmented_megiddo", "ep 1000000", "press fragmented_megiddo", "tick 1", "status",
                "tick 13000", "close", "press fragmented_megiddo", "tick 1", "status", "spawn villager", "tick 2", "status");
        String day = out.substring(0, out.indexOf("> tick 13000"));
        // Before tick 13000 no armor stand appears and MP stays full, so the daytime press spent
        // nothing.
        assertTrue(!day.contains("armor_stand") && day.contains("MP 500000/500000"), out);
        String night = out.substring(out.indexOf("> tick 13000"));
        assertEquals(40, night.substring(0, night.indexOf("> spawn villager")).split("armor_stand", -1).length - 1, out);
        // armor_stand mentions are counted in two spans of the night: forty up to the villager
        // spawn and thirty-nine from it onward.
        assertEquals(39, night.substring(night.indexOf("> spawn villager")).split("armor_stand", -1).length - 1, out);
    }

    @Test
    void herosVesselRaisesMaximumHealthOnlyWhileItsUpkeepLasts() {
        String out = Host.run("learn heros_vessel", "ep 2000", "tick 5", "toggle heros_vessel", "tick 1", "status", "tick 60",
                "status");
        has(out, "Player (id 1): health 20.0/25.0");
        // The last status, printed after tick 60, must be back at 20 maximum health.
        assertTrue(out.substring(out.lastIndexOf("> status")).contains("Player (id 1): health 20.0/20.0"), out);
    }
}
