/*
 * Forces two players into Demon King and checks that Player is recognized at rank #1 and Bob at
 * #2, and that Bob's kill swaps the ranks. The exact count requires the rise message to be sent
 * only once.
 */
package com.jz.jeremistensura.race;

import static com.jz.jeremistensura.race.PlayerRaceTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DemonKingRankTest {
    @Test
    void aLowerRankedDemonKingTakesTheRankOfTheOneItKillsOnlyOnce() {
        // Bob learns fragmented_megiddo and gets 1,000,000 EP before the press that, per the
        // expected slain-by-Bob line, kills Player.
        String out = Host.run("join Bob", "/jeremistensura admin StartPaidService", "/tensura edit forceevo Player demonKing",
                "/tensura edit forceevo Bob demonKing", "tick 13000", "as Bob learn fragmented_megiddo", "as Bob ep 1000000",
                "as Bob press fragmented_megiddo", "tick 3");
        has(out, "Historical-grade Demon King, rank #1.", "[Bob] The Star Stream recognizes ",
                "as a Historical-grade Demon King, rank #2.", "[Bob] You rose from Demon King rank #2 to #1.",
                "Your Demon King rank fell to #2.", "Player was slain by Bob");
        assertEquals(1, out.split("You rose from Demon King rank", -1).length - 1, out);
    }
}
