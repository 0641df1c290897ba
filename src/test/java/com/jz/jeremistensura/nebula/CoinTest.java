/*
 * Checks the coin wallet. One test shows earnings surviving death, relog and a second run on the
 * same folder. The other shows admin edits and refused spending.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.nebula.PaidServiceTest.has;

import com.jz.jeremistensura.Host;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CoinTest {
    @Test
    void coinsEarnedInMainScenarioSurviveDeathRelogAndRestart() throws IOException {
        List<String> lines = new ArrayList<>(List.of("/jeremistensura admin StartPaidService", "tick 5", "spawn minecraft:villager"));
        // Twenty attack-and-tick rounds on the villager. The expected text records one kill
        // banking 50 Coins.
        for (int hit = 0; hit < 20; hit++) lines.addAll(List.of("attack", "tick 10"));
        lines.addAll(List.of("tick 1000", "die", "logout", "login", "/jeremistensura nebula coins balance"));
        Path folder = Files.createTempDirectory("coins");
        has(Host.run(folder, lines.toArray(String[]::new)), "Proof of Value: 1 kill(s) • 50 Coins banked",
                "Reward - 50 Coins", "Coin wallet: 50 Coins.");
        // A second Host.run on the same folder must still read 50 Coins, so the wallet outlives a
        // restart.
        has(Host.run(folder, "/nebula coins"), "Coin wallet: 50 Coins.");
    }

    @Test
    void walletNeverGoesNegativeAndRefusesSelfPaymentAndShortPurchases() {
        String out = Host.run("/jeremistensura admin nebula create \"Star Hall\" SH Player",
                "/jeremistensura admin nebula coins add Player 500", "/jeremistensura admin nebula coins remove Player 800",
                "/jeremistensura admin nebula coins set Player 42", "/nebula coins pay Player 5", "/nebula portal buy",
                "/nebula coins");
        // Adding 500 then removing 800 floors the wallet at 0 rather than going negative. Paying
        // oneself and buying the 50000-coin portal are both refused, leaving the 42 that was set.
        has(out, "Player now has 500 Coins.", "Player now has 0 Coins.", "Choose another online player to pay.",
                "A Nebula Portal pair costs 50000 Coins.", "Coin wallet: 42 Coins.");
    }
}
