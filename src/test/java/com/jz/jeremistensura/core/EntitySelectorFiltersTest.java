/*
 * Drives the host through command scripts and checks its transcript. One test checks that the
 * nebula, race and constellation options of an @a selector keep or drop the lone player. The other
 * runs two sessions on one temporary folder and checks that probability, nebula membership, a
 * learned skill and the paid-service state are present in the second session.
 */
package com.jz.jeremistensura.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class EntitySelectorFiltersTest {
    private static String probe(String options) {
        return "/jeremistensura admin probability @a[" + options + ",limit=1] get";
    }

    @Test
    void nebulaConstellationAndRaceOptionsFilterTargets() {
        // The first probe runs before the nebula exists, so nebula=None must match a player in no
        // nebula. Later probes show that the quoted lowercase full name matches just as the tag SG
        // does.
        String out = Host.run(probe("nebula=None"), "/jeremistensura admin nebula create \"Star Guild\" SG Player",
                "race chicken", probe("nebula=SG"), probe("nebula=\"star guild\""), probe("nebula=Other"),
                probe("nebula=!SG"), probe("race=jeremis_tensura:chicken"), probe("race=!jeremis_tensura:chicken"), probe("constellation=false"),
                probe("constellation=true"), probe("constellation=bogus"));
        for (String found : new String[] {"nebula=None", "nebula=SG", "nebula=\"star guild\"", "race=jeremis_tensura:chicken",
                "constellation=false"}) {
            // A matching filter must be followed directly by the player's probability line, which
            // reads 0 here.
            assertTrue(out.contains(probe(found) + "\nPlayer has 0 Probability."), found + "\n" + out);
        }
        for (String none : new String[] {"nebula=Other", "nebula=!SG", "race=!jeremis_tensura:chicken", "constellation=true"}) {
            assertTrue(out.contains(probe(none) + "\nNo player was found"), none + "\n" + out);
        }
        // constellation=bogus gets no probe result, only this parse error.
        assertTrue(out.contains("Expected true, false, historical, narrative or mythical"), out);
    }

    @Test
    void savedDataAndPlayerDataSurviveARestart() throws IOException {
        Path folder = Files.createTempDirectory("jeremis-restart");
        Host.run(folder, "/jeremistensura admin StartPaidService", "/jeremistensura admin nebula create \"Star Guild\" SG Player",
                "/jeremistensura admin probability Player set 70", "learn reader");
        // Running again on the same folder means anything seen here was saved by the first run.
        String out = Host.run(folder, probe("nebula=SG"), "/jeremistensura obtain reader");
        assertTrue(out.contains("Player has 70 Probability."), out);
        assertTrue(out.contains("[Complete] Possess Reader") && out.contains("[Complete] Paid Service active (active)"), out);
    }
}
