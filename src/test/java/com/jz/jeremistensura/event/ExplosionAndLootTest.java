/*
 * The first test compares explosion counts inside and outside a green zone and near two nebula
 * headquarters. The second repeats a mythical scenario kill eighty times and counts Scribe of
 * Heaven drops. The third checks a soulbound sword and the Otherworld boundary, and the fourth
 * counts sword hits per tick.
 */
package com.jz.jeremistensura.event;

import static com.jz.jeremistensura.event.OneForAllLineageTest.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Explosions, block edits, death loot, tosses and sword left-clicks as the host posts their events. Scenario bosses and
 * manifestations carry no loot here (no loot tables), so only the Fruit shows their drop rule.
 */
class ExplosionAndLootTest {
    /**
     * Creates the Star Hall nebula led by Player; two tests use it.
     */
    private static final String NEBULA = "/jeremistensura admin nebula create \"Star Hall\" SH Player";

    @Test
    void explosionsAndBreaksTakeGreenZonesButForeignNebulaHeadquartersStayIntact() {
        // The radius-1 explosion at 22 63 0 destroys one block and the one at 10 63 0 destroys
        // six. Once Bob's OT nebula exists, explosions near both headquarters destroy nothing
        // while the one at 600 63 0 destroys six. Player's break and use at Bob's headquarters at
        // 1203 are refused, but Bob's own break there succeeds.
        String out = Host.run("gamerule autoPaidService false", "/jeremistensura admin scenario green_zone start",
                "explode 22 63 0 1", "break -40 63 0", "explode 10 63 0 1", "/jeremistensura scenario view green_zone", "close",
                NEBULA, "join Bob deop", "/jeremistensura admin nebula create Other OT Bob", "/nebula home", "explode 5 63 5 1",
                "explode 1203 63 6 1", "explode 600 63 0 1", "tp 1202 64 3", "break 1203 63 3", "select 1", "give gold_block",
                "useon 1203 63 4", "as Bob /nebula home", "as Bob break 1203 63 3");
        has(out, "> explode 22 63 0 1\n[Host] The explosion destroyed 1 blocks", "Broke lime_concrete at -40 63 0",
                "> explode 10 63 0 1\n[Host] The explosion destroyed 6 blocks", "Green Zones - 10",
                "> explode 5 63 5 1\n[Host] The explosion destroyed 0 blocks",
                "> explode 1203 63 6 1\n[Host] The explosion destroyed 0 blocks",
                "> explode 600 63 0 1\n[Host] The explosion destroyed 6 blocks",
                "[action bar] That block is protected by a Nebula HQ.", "Using Gold Block at 1203 63 4 was cancelled",
                "> as Bob break 1203 63 3\n[Host] Broke stone at 1203 63 3");
    }

    @Test
    void onlyAScenarioScribeOfHeavenDropsTheFruitAndWarDeathsInTheWarDimensionDropNothing() {
        // Before the loop, three checks run. The spawn-egg kill drops nothing, an ordinary death
        // drops the gold block, and a death after /nebula home during the war drops nothing.
        List<String> lines = new ArrayList<>(List.of("gamerule autoPaidService false", NEBULA, "join Bob deop",
                "/jeremistensura admin nebula create Other OT Bob", "/jeremistensura admin nebula war start SH OT", "select 1",
                "give scribe_of_heaven_spawn_egg", "use", "kill", "items", "give gold_block", "die", "items", "/nebula home",
                "give gold_block", "die", "/nebula home", "items", "/nebula exit",
                "/jeremistensura admin scenario custom mythical \"m\" \"Myth\" elimination bosses 5 0 0"));
        // Each round teleports 100 blocks further, starts the custom mythical scenario m, kills,
        // lists items and cancels.
        for (int i = 1; i <= 80; i++) {
            lines.addAll(List.of("tp 0 64 " + i * 100, "/jeremistensura admin scenario Player start mythical m", "kill",
                    "items", "/jeremistensura admin scenario Player cancel"));
        }
        String out = Host.run(lines.toArray(String[]::new));
        // Element 0 holds everything before the first teleport, and elements 1 to 80 hold one
        // round each.
        String[] rounds = out.split("> tp ");
        has(rounds[0], "Killed entity.jeremis_tensura.constellation_manifestation (dead)\n> items\n[Host] No dropped items",
                "Dropped item: 1 Gold Block at 0.5 64.0 0.5", "headquarters.\n> items\n[Host] No dropped items nearby");
        int scribes = 0;
        for (int i = 1; i < rounds.length; i++) {
            // A round whose kill is a Scribe of Heaven must drop exactly one Fruit; any other
            // round must drop nothing. At least one Scribe round is required.
            boolean scribe = rounds[i].contains("Killed Mythical Scenario: Scribe of Heaven (dead)");
            scribes += scribe ? 1 : 0;
            assertTrue(rounds[i].contains(scribe ? "Dropped item: 1 Fruit Of Good And Evil" : "No dropped items nearby"),
                    rounds[i]);
        }
        assertTrue(scribes > 0, out);
    }

    @Test
    void theSoulboundHolyWeaponCannotBeTossedOrLostInDeathAndTheOtherworldBoundaryHolds() {
        // The sword held in slot 1 during the sneaking returner 2 press is the weapon checked
        // afterwards. Dropping it is cancelled, and after death it is held from slot 0, while the
        // three gold blocks from slot 2 lie at the death spot. Breaking at 11000 is refused, but
        // 10990 breaks.
        String out = Host.run("/jeremistensura admin startpaidservice", "learn returner", "click 0", "select 1",
                "give iron_sword", "tick 5", "sneak on", "press returner 2", "sneak off", "drop", "select 2",
                "give gold_block 3", "tp 10999 64 0", "break 11000 63 0", "break 10990 63 0", "die", "tp 10999 64 0", "items",
                "select 0");
        has(out, "> drop\n[action bar] God's Holy Weapon is soulbound.\n[Host] Dropping Iron Sword was cancelled",
                "[action bar] You can't break the Otherworld boundary.", "Broke stone at 10990 63 0",
                "> items\n[Host] Dropped item: 3 Gold Block at 10999.0 64.0 0.0\n> select 0\n[Host] Holding 1 Iron Sword");
    }

    @Test
    void leftClickingBlocksWithASwordCountsOncePerTickTowardSwordRepetition() {
        List<String> lines = new ArrayList<>(List.of("select 1", "give iron_sword", "tick"));
        // Each of the 249 ticks gets two breaks, and the final break follows without a tick. At
        // one count per tick, that gives 249 + 1 = 250.
        for (int i = 0; i < 249; i++) lines.addAll(List.of("break 0 70 0", "break 0 70 0", "tick"));
        lines.add("break 0 70 0");
        String out = Host.run(lines.toArray(String[]::new));
        // The 250 message must come after the last tick echo, so the final break is the one that
        // reached it.
        assertTrue(out.indexOf("[action bar] Sword practice: 250/1000") > out.lastIndexOf("> tick"), out);
    }
}
