/*
 * Offers and accepts the Regressor contract, then clicks through the Regression Archive, Worldline
 * Archive and Transmission Management menus, checking that each click lands on the expected
 * screen. The run uses its own folder with a returner.toml written before the run starts. The last
 * assertion reads that file back and checks that hidden_scenario_enabled = false is still in it.
 */
package com.jz.jeremistensura.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class RegressorMenuTest {
    @Test
    void archiveWorldlineAndTransmissionMenusRouteTheirClicks() throws IOException {
        Path folder = Files.createTempDirectory("jeremis-regressor");
        // Creates the run/config/jeremistensura directories under the folder first, so that
        // writeString has a parent to write into.
        Path returner = Files.createDirectories(folder.resolve("run/config/jeremistensura")).resolve("returner.toml");
        Files.writeString(returner, "[general]\nhidden_scenario_enabled = false\n");
        // Click 9 saves the archive. Then press regressor 0 reopens the Worldline Archive, whose
        // entry 9 leads to Transmission Management; entry 1 there goes back to the Worldline
        // Archive, and entry 10 goes to the main hub.
        String out = Host.run(folder, "/jeremistensura admin StartPaidService",
                "/jeremistensura admin offer oldest_dream_regressor Player", "/jeremistensura contract accept", "click 0",
                "click 9", "tick 120", "close", "press regressor 0", "click 9", "click 1", "click 10");
        assertTrue(out.contains("A constellation gave you Regressor.\n[Menu] Regression Archive"), out);
        assertTrue(out.contains("> click 0\n[Menu] Regression Archive\n  Choose what the next worldline keeps.\n"
                + "  0. Origin Race: Lesser Ocean Spirit"), out);
        assertTrue(out.contains("> click 9\nRegression Archive saved."), out);
        assertTrue(out.contains("> press regressor 0\n[Menu] Worldline Archive\n  0. Origin Race: Lesser Ocean Spirit"), out);
        assertTrue(out.contains("> click 9\n[Menu] Transmission Management"), out);
        assertTrue(out.contains("> click 1\n[Menu] Worldline Archive"), out);
        assertTrue(out.contains("> click 10\n[Menu] Jeremi's Tensura"), out);
        assertTrue(Files.readString(returner).contains("hidden_scenario_enabled = false"), Files.readString(returner));
    }
}
