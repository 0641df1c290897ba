/*
 * Tests Main Scenario #4, the subway, by building long command lists for Host.run or
 * Host.runSingleplayer. Shared helpers right-click the six station flagpoles, script entering the
 * subway through the election and three capture rounds, and script killing armour stands. The
 * tests go on from there to the King's Road attribute, the boundaries of the subway, the effect of
 * the gamerule, and the singleplayer final.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SubwayScenarioTest {
    /**
     * Each pair is the x and z of one station flagpole. The y is supplied separately, so the same
     * list serves both the banner and the base.
     */
    private static final int[][] STATIONS = {{8451, 8438}, {8243, 8655}, {8456, 8732}, {8651, 8980}, {8751, 8724}, {8625, 8536}};

    /** Right-clicks all six flagpoles (the banner at y 80, the emerald base at y 79): the station is random. */
    private static List<String> poles(int y) {
        // There is one useblock line per station, six in all, so the random station is hit
        // whichever one it is.
        List<String> lines = new ArrayList<>();
        for (int[] station : STATIONS) lines.add("useblock " + station[0] + " " + y + " " + station[1]);
        return lines;
    }

    /**
     * Enters, waits out the gathering, is elected its station's representative and captures at least three stations in
     * three rounds of flagpoles (on a singleplayer server, all five: the final follows).
     */
    private static List<String> captured(int gathering) {
        // The tick count passed as gathering is waited right after entry. Tests use 6020, five
        // minutes and one second, or 20 ticks on a singleplayer server.
        List<String> lines = new ArrayList<>(List.of("gamerule autoPaidService false", "setblock subway_portal 4 64 0",
                "tp 4 64 0", "tick 2", "tick " + gathering, "close", "select 1"));
        lines.addAll(poles(80));
        // Tick 620 (31 seconds) is long enough to hold the flag for 30 seconds.
        lines.addAll(List.of("drop", "tick 620", "close"));
        // Each of the three rounds clicks all six bases, giving at least three captures.
        for (int i = 0; i < 3; i++) lines.addAll(poles(79));
        return lines;
    }

    /** Four full swings of the iron sword fell an armour stand; the kill is the player's. */
    private static void fell(List<String> lines, int stands) {
        // Each stand takes four attacks, each after 10 ticks, so 25 stands make 100 attacks.
        for (int i = 0; i < stands; i++) {
            lines.add("spawn armor_stand");
            // The 10-tick gap lets each swing land at full strength.
            for (int k = 0; k < 4; k++) lines.addAll(List.of("tick 10", "attack"));
        }
    }

    @Test
    void threeCapturesAnd25SubwayKillsLetTheKingChooseNoKillingWhichResurrectsOnlyAtFullKarma() {
        // The five-minute gathering is waited here. After the captures, 25 stand kills reach the
        // King's Road, where click 0 chooses King of No Killing.
        List<String> lines = captured(6020);
        lines.addAll(List.of("tp 8300 80 8300", "select 2", "give iron_sword"));
        fell(lines, 25);
        // The first death, at full karma, must be resurrected, and status confirms the player is
        // still at 8300 80 8300.
        lines.addAll(List.of("click 0", "die", "status"));
        // One more kill comes before the second death, and the test expects that death not to be
        // resurrected.
        fell(lines, 1);
        lines.add("die");
        String out = Host.run(lines.toArray(String[]::new));
        has(out, "24/25 subway defeats", "[Menu] KING'S ROAD CLEARED — CHOOSE YOUR ATTRIBUTE",
                "  1. King of Solitude - Choose this globally unique King attribute.",
                "You received the attribute: King of No Killing",
                "King of No Killing resurrected you and permanently increased maximum Magicules by 5%.",
                "health 20.0/20.0 at 8300.0 80.0 8300.0");
        // Splitting on the phrase gives two pieces only when it appears exactly once, so there is
        // a single resurrection.
        assertEquals(2, out.split("resurrected you").length, out);
    }

    @Test
    void subwayPortalLeadsToTheElectionAndTheStruggleForTheFlag() {
        List<String> lines = new ArrayList<>(List.of("gamerule autoPaidService false", "setblock subway_portal 4 64 0",
                "tp 4 64 0", "tick 2", "tick 6020", "close", "select 1"));
        lines.addAll(poles(80));
        lines.addAll(List.of("drop", "tick 620", "close", "/jeremistensura scenario", "click 0", "close"));
        lines.addAll(poles(79));
        // After the coin balance is shown, a break, an explosion and a grief at one flagpole base
        // must all be stopped. Re-entering through a new portal must be refused as leaving the
        // subway.
        lines.addAll(List.of("tick 20", "/nebula coins", "break 8451 79 8438", "explode 8451 79 8438",
                "grief 8451 79 8438",
                "setblock subway_portal 8200 80 8200", "tp 8200 80 8200", "tick 1"));
        String out = Host.run(lines.toArray(String[]::new));
        has(out, "Main Scenario #4 begins after the five-minute gathering period.",
                "[action bar] Main Scenario #4 • Gathering participants • 4:59", "[Menu] SUB SCENARIO — ELECT A REPRESENTATIVE",
                "members may contest this flag.", "Hold the flag for 30 seconds. Any hit makes you drop it.",
                "The Subway Station Flag must remain in your hand.", "[action bar] Claiming Station",
                "[Menu] SCENARIO CLEARED — Elect a Representative", "0. Main Scenario #4 — Subway - Active Subway participant",
                "[Menu] MAIN SCENARIO #4 — STRUGGLE FOR THE FLAG", "[action bar] Your assigned target is Station",
                "was occupied by Station", "[Menu] SCENARIO CLEARED — Struggle for the Flag", "[Menu] HIDDEN SCENARIO — KING'S ROAD",
                "10,000 Coins.\n> break", "[action bar] You can't break blocks during Main Scenario #4.",
                "The explosion destroyed 0 blocks", "was stopped from breaking emerald_block at 8451 79 8438",
                "[action bar] The Main Scenario prevents you from leaving the subway.");
    }

    @Test
    void subwayPortalRefusalsLeavingDuringTheGatheringTheUltimateSealAndTheDisabledRule() {
        // Entering while scenarios are off is refused. An Ultimate skill is sealed inside. Walking
        // out during the gathering sends the player back. A portal near the Theatre is
        // disconnected.
        String out = Host.run("gamerule autoPaidService false", "gamerule scenariosEnabled false", "setblock subway_portal 4 64 0",
                "tp 4 64 0", "tick 1", "gamerule scenariosEnabled true", "learn breaking_the_sky_swordsmanship", "tick 60",
                "press breaking_the_sky_swordsmanship 0", "setblock subway_portal 8200 80 8200", "tp 8200 80 8200", "tick 60",
                "status", "tp 4 64 0", "tick 70", "status", "tick 10", "gamerule scenariosEnabled false", "tick 5", "status",
                "gamerule scenariosEnabled true", "/jeremistensura admin scenario theatre", "setblock subway_portal 10 3 30",
                "tp 10 3 30", "tick 80");
        has(out, "tick 1\n[action bar] Scenarios are disabled by the scenariosEnabled gamerule.", "tick 60\nYou entered Station",
                "[action bar] Ultimate Skills are sealed inside Main Scenario #4.", "at 4.0 64.0 0.0",
                "[action bar] This subway entrance is disconnected from the surface line.");
        // Three pieces mean the return position appears twice, and a second entry message likewise
        // appears twice.
        assertEquals(3, out.split("at 6.5 64.0 0.5").length, out);
        assertEquals(3, out.split("You entered Station").length, out);
    }

    @Test
    void singleplayerStationOwningAllSixFightsTheNarrativeConstellationWhoseDeathCrownsItsRepresentative() {
        // On a singleplayer server the capture rounds take all six stations, which starts the
        // final against the Narrative Constellation.
        List<String> lines = captured(20);
        lines.addAll(List.of("tick 20", "close", "/nebula coins", "status", "kill", "tick 5", "status", "/nebula coins"));
        String out = Host.runSingleplayer(lines.toArray(String[]::new));
        // The wallet goes from 510,000 to 610,000 coins, which is the 100,000-coin reward for
        // killing the Constellation.
        has(out, ". The scenario is beginning.", "[Menu] MAIN SCENARIO #4 — THE KING'S QUALIFICATIONS",
                "Bring the Narrative-grade Constellation to 5% health.", "[action bar] The King's Qualifications • 19:59",
                "health 20.0/20.0 at 12.5 8.0 0.5\n[Host] Narrative Constellation: Queen of the Darkest Spring",
                "[Host] Killed Narrative Constellation", "[Menu] SCENARIO CLEARED — The King's Qualifications",
                "Reward - 100,000 Coins • obedient station Incarnations", "health 20.0/20.0 at 6.5 64.0 0.5",
                "Coin wallet: 510,000 Coins.", "Coin wallet: 610,000 Coins.");
    }

    @Test
    void theFinalAllowsTheArenaOutsideTheSubwayAndTimesOutAfter20MinutesWithoutReward() {
        List<String> lines = captured(20);
        // Waits of 1200 and 22800 ticks, 24000 ticks in all, equal the 20-minute limit. The first
        // status shows the player in the arena, and the last shows the player back on the surface.
        lines.addAll(List.of("tick 20", "close", "tick 1200", "status", "tick 22800", "status"));
        String out = Host.runSingleplayer(lines.toArray(String[]::new));
        has(out, "health 20.0/20.0 at 12.5 8.0 0.5", "[action bar] The King's Qualifications • 0:00",
                "health 20.0/20.0 at 6.5 64.0 0.5");
        // The title with the em dash appears only in a cleared or failed menu, so its absence
        // means the timeout showed neither.
        assertEquals(-1, out.indexOf("— The King's Qualifications"), out);
    }
}
