/*
 * Tests the Theatre Dungeon hidden scenario through Host.run. One test goes from its card to the
 * Master's defeat. The other reuses a temporary run folder so that an edit to features.toml
 * carries over into a second run.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class TheatreDungeonTest {
    @Test
    void theatreDungeonRunsFromItsCardToTheMastersDefeat() {
        // Editing, breaking and exploding blocks must fail. The far teleport must be pulled back
        // to the stage. Teleporting to 70 25 30 reaches the Master, and kill defeats him.
        String out = Host.run("/jeremistensura admin scenario theatre", "tick 2", "close", "/jeremistensura scenario",
                "click 0", "select 1", "give demon_stone", "useon 5 2 30", "break 5 2 30", "explode 5 3 30", "tp 200 3 30",
                "tick 1", "status", "tick 16", "tp 70 25 30", "tick 1", "kill", "tick 3", "close", "/nebula coins", "status");
        has(out, "0. Hidden Scenario — Theatre Dungeon - Active dungeon participant", "4. REWARD - 4,000 COINS",
                "[action bar] You can't edit the Theatre Dungeon.\n[Host] Used Demon Stone at 5 2 30: FAIL",
                "Breaking polished_blackstone_bricks at 5 2 30 was cancelled", "The explosion destroyed 0 blocks",
                "[action bar] You can't leave the Theatre Dungeon.", "(id 1): health 20.0/20.0 at 3.5 3.0 30.5",
                "[boss bar] Master of the Theatre", "The Master is in your head.", "Theatre Dungeon • No time limit • 0/650",
                "Killed Master of the Theatre", "[Menu] SCENARIO CLEARED — Theatre Dungeon", "Coin wallet: 4,000 Coins.");
        // The last status must show the player back on the surface after the clear.
        assertTrue(out.substring(out.lastIndexOf("> status")).contains(" at 0.5 64.0 0.5"), out);
        // Three pieces mean the dungeon heading appears twice, once for the card and once for the
        // opened scenario.
        assertEquals(3, out.split("\\[Menu\\] HIDDEN SCENARIO — THEATRE DUNGEON").length, out);
    }

    @Test
    void theatreIsRefusedWhenScenariosOrItsSwitchAreOffAndTheDisabledRuleSendsTheRunHome() throws Exception {
        Path folder = Files.createTempDirectory("jeremis-host");
        // Starting while scenarios are off is refused. Turning the gamerule off during a run must
        // fail it with Scenarios disabled and send the player home.
        String out = Host.run(folder, "gamerule scenariosEnabled false", "/jeremistensura admin scenario theatre",
                "gamerule scenariosEnabled true", "/jeremistensura admin scenario theatre", "tick 2", "close",
                "gamerule scenariosEnabled false", "tick 5", "status");
        has(out, "[action bar] Scenarios are disabled by the scenariosEnabled gamerule.", "[Menu] SCENARIO FAILED — Theatre Dungeon",
                "3. Progress - Cancelled", "5. Failure - Scenarios disabled", "(id 1): health 20.0/20.0 at 0.5 64.0 0.5");
        Path features = folder.resolve("run/config/jeremistensura/features.toml");
        // Turns the dungeon switch off in the config the first run wrote. If the true line is
        // missing, replace leaves the file unchanged and the next check fails.
        Files.writeString(features, Files.readString(features).replace("theatre_dungeon = true", "theatre_dungeon = false"));
        out = Host.run(folder, "/jeremistensura admin scenario theatre", "tick 2", "status");
        has(out, "The Theatre Dungeon is disabled in jeremistensura/features.toml.", "at 0.5 64.0 0.5");
    }
}
