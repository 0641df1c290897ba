/*
 * Covers admin-spawned NPC Incarnations. Unknown presets are refused, a named preset spawns at a
 * given spot and shows its profile when interacted with, spawn eggs produce incarnations that
 * status lists, and killing one credits the player. The has helper is borrowed from
 * RegressorCommandTest.
 */
package com.jz.jeremistensura.regression;

import static com.jz.jeremistensura.regression.RegressorCommandTest.has;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class NpcIncarnationTest {
    @Test
    void anAdminSpawnsPresetsEggsSpawnIncarnationsAProfileShowsOnInteractionAndAKillIsCredited() {
        // The first interact comes before any spawn, so there is nothing to interact with.
        List<String> lines = new ArrayList<>(List.of("interact", "/jeremistensura admin incarnation spawn nobody",
                "/jeremistensura admin incarnation spawn ashveil_defender 0 64 2", "interact",
                "learn evil_kitchen", "ep 1000000", "tick 5"));
        // Ten presses and then four hold-release rounds with 300-tick gaps are the attacks that
        // lead to the expected defeat message.
        lines.addAll(Collections.nCopies(10, "press evil_kitchen 1"));
        for (int i = 0; i < 4; i++) lines.addAll(List.of("hold evil_kitchen 1", "tick", "release evil_kitchen", "tick 300"));
        // Both eggs are used from slot 1; status then lists them as ids 3 and 4, and breaking the
        // block at the preset's spawn point reports a story_fragment.
        lines.addAll(List.of("select 1", "give player_bravo_spawn_egg", "use", "give npc_incarnation_spawn_egg", "use", "status",
                "break 0 64 2"));
        String out = Host.run(lines.toArray(String[]::new));
        has(out, "No entity to interact with", "Unknown NPC Incarnation preset: nobody", "Spawned preset NPC Incarnation Ashveil_.",
                "Ashveil_ | Race: Spirit Skeleton | Class: TANK | Personality: LOYAL DEFENDER | EP: 1,000,000 | Sponsor: Defense Master",
                "You defeated NPC Incarnation Ashveil_.", "[Host] tidebrook (id 3): health 1024.0/1024.0", "(id 4): health ",
                "Broke story_fragment at 0 64 2");
    }
}
