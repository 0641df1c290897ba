/*
 * Follows a Nebula Portal pair from purchase through placement, travel and recovery to the
 * deletion of its Nebula. The wallet is set to exactly the 50000-coin price.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.nebula.PaidServiceTest.has;

import com.jz.jeremistensura.Host;
import org.junit.jupiter.api.Test;

class NebulaPortalTest {
    private static final String CREATE = "/jeremistensura admin nebula create \"Star Hall\" SH Player";

    @Test
    void portalPairIsBoughtPlacedTravelledAndRecovered() {
        // Endpoints placed with useon on y 63 sit at y 64. Travel lands one block above the far
        // endpoint's centre: from 4 64 2 to 3.5 65.0 3.5, and from 3 64 3 to 4.5 65.0 2.5.
        // Sneaking while using an endpoint recovers both, and the wallet ends at 0.
        String out = Host.run(CREATE, "/jeremistensura admin nebula coins set Player 50000", "/nebula portal buy", "select 1",
                "useon 3 63 3", "/nebula home", "useon 4 63 2", "useblock 4 64 2", "status", "tick 50", "useblock 3 64 3",
                "status", "/nebula exit", "status", "sneak on", "useblock 3 64 3", "sneak off", "select 1", "/nebula home",
                "useblock 0 65 0", "/nebula coins");
        has(out, "Purchased two linked Nebula Portal blocks.", "Outside portal endpoint placed.", "HQ portal endpoint placed.",
                "at 3.5 65.0 3.5", "at 4.5 65.0 2.5", "Returned from the Nebula headquarters.",
                "Recovered 2 placed Portal endpoints.", "Holding 2 Nebula Portal", "Used nebula_exit at 0 65 0: CONSUME",
                "Coin wallet: 0 Coins.");
    }

    @Test
    void portalsRefuseBadPlacementStayUnbreakableAndVanishWithTheirNebula() {
        // useon 200 63 0 is refused as outside the headquarters. Using the lone HQ endpoint asks
        // for its pair. After the Nebula is deleted, 3 64 3 is air and use passes.
        String out = Host.run(CREATE, "/jeremistensura admin nebula coins set Player 50000", "/nebula portal buy", "select 1",
                "/nebula home", "useon 200 63 0", "useon 4 63 2", "useblock 4 64 2", "break 4 64 2", "break 0 65 0",
                "/nebula exit", "useon 3 63 3", "/jeremistensura admin nebula delete SH", "useblock 3 64 3");
        has(out, "The HQ endpoint must be placed inside your own Nebula headquarters.",
                "Place the second Portal block before using this gateway.", "nebula_portal at 4 64 2 is unbreakable",
                "nebula_exit at 0 65 0 is unbreakable", "Outside portal endpoint placed.", "Deleted Star Hall",
                "Used air at 3 64 3: PASS");
    }
}
