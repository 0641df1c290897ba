/*
 * Exercises the NPC Dokkaebi through console scripts. The tests cover its arrival after the Paid
 * Service and its channel contract menu, and the fly-in offer that waits for open menus to close.
 * They also cover damage gated by the attacker's race with a bounty after refusals, and the
 * summoning altar with its cooldown and gamerule switch. Each test builds a command list, runs it
 * through Host.run and checks fragments and counts in the transcript.
 */
package com.jz.jeremistensura.starstream;

import static com.jz.jeremistensura.starstream.CosmicAwakeningTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NpcDokkaebiTest {
    /** An awakened player keeps the hub's Dokkaebi Bag entry whatever the offer's Bag clause, so the menu indices hold. */
    @Test
    void aDokkaebiArrivesAfterTheServiceAndItsSignedChannelRunsScenariosAndChannelChat() {
        // click 3 after the first interact picks the "3. Accept Contract" entry of the contract
        // menu asserted below.
        String out = Host.run("/tensura edit forceevo Player constellation", "/jeremistensura admin StartPaidService", "tick 1300",
                "close", "interact", "click 3", "interact", "/jeremistensura", "click 7", "click 7", "click 7", "/jeremistensura",
                "click 8", "click 2", "chat hi channel");
        has(out, " NPC Incarnations appeared nearby.", "'s Contract\n", "3. Accept Contract", "You signed ",
                "is your channel's Dokkaebi.", "started a random channel scenario for all members.",
                "You may request another scenario in 300s.", "2. Channel Chat: YES", "[Channel] <Player> hi channel");
    }

    /** The Dokkaebi hovers 2.7 blocks above the player; it offers once it stops there, or asks for a right-click over a menu. */
    @Test
    void aFlyInDokkaebiAsksForARightClickWhileAMenuIsOpenAndOffersOnItsOwnOnceClosed() {
        String out = Host.run("/jeremistensura admin StartPaidService", "close", "tick 1400", "close", "tick 120");
        has(out, " wants to offer a channel contract. Right-click the Dokkaebi to review it.", "'s Contract\n",
                "4. Refuse Offer - After four refusals");
        // The last contract menu must come after the last close, so it was opened during tick 120
        // without any interact.
        assertTrue(out.lastIndexOf("'s Contract\n") > out.lastIndexOf("> close"), out);
    }

    @Test
    void onlyQualifiedAttackersHurtADokkaebiAndTheFourthRefusalPostsABounty() {
        List<String> lines = new ArrayList<>(List.of("spawn npc_dokkaebi", "attack"));
        // Four interact and click 4 pairs refuse the offer four times, click 4 being the Refuse
        // Offer entry; the count below allows only one bounty.
        for (int i = 0; i < 4; i++) lines.addAll(List.of("interact", "click 4"));
        lines.addAll(List.of("interact", "race seventh_stage_transcendent", "attack"));
        String out = Host.run(lines.toArray(String[]::new));
        has(out, "Attacked entity.jeremis_tensura.npc_dokkaebi (health 1024.0/1024.0)",
                "[Bounty Scenario] A Bounty Scenario has begun!", "This Dokkaebi cannot offer you a channel contract right now.");
        assertEquals(1, out.split("A Bounty Scenario has begun", -1).length - 1, out);
        // The first attack leaves full 1024 health; after the race switch, the output of the last
        // attack must no longer show it.
        assertTrue(!out.substring(out.lastIndexOf("> attack")).contains("(health 1024.0/1024.0)"), out);
    }

    @Test
    void theAltarSummonsADokkaebiThenSleepsAndScenarioGameRuleSilencesIt() {
        List<String> lines = new ArrayList<>(List.of("select 1"));
        lines.addAll(altar(10));
        // Breaks the redstone block and torch found at those spots inside the first altar's area,
        // as the Broke lines confirm, before the second altar is built at x 20.
        lines.addAll(List.of("break 10 64 10", "break 11 65 10"));
        lines.addAll(altar(20));
        lines.add("gamerule scenariosEnabled false");
        lines.addAll(altar(30));
        String out = Host.run(lines.toArray(String[]::new));
        has(out, "has answered your call", "Broke redstone_block at 10 64 10", "Broke redstone_torch at 11 65 10",
                "The Dokkaebi altar is dormant for another 15:00.", "Scenarios are disabled by the scenariosEnabled gamerule.");
        // Across all three lit altars only one summon is printed; the dormant and gamerule
        // messages account for the rest.
        assertEquals(1, out.split("has answered your call", -1).length - 1, out);
    }

    /** A 3x3 gold base at y 64, a high magisteel block on its centre ringed by torches, lit with flint and steel. */
    private static List<String> altar(int x) {
        List<String> lines = new ArrayList<>(List.of("give gold_block 9"));
        // Nine useon calls over x to x+2 and z 10 to 12 spend the nine gold blocks given just
        // before.
        for (int dx = 0; dx < 3; dx++) for (int dz = 10; dz < 13; dz++) lines.add("useon " + (x + dx) + " 63 " + dz);
        lines.addAll(List.of("give tensura:high_magisteel_block", "useon " + (x + 1) + " 64 11", "give torch 4",
                "useon " + x + " 64 11", "useon " + (x + 2) + " 64 11", "useon " + (x + 1) + " 64 10",
                "useon " + (x + 1) + " 64 12", "give flint_and_steel", "useon " + (x + 1) + " 65 11"));
        return lines;
    }
}
