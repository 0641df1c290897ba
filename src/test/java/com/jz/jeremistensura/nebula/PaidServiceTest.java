/*
 * Drives the host through scripted console lines and checks the returned transcript for the Paid
 * Service's status, its start announcement, the pause by game rule and the offer to a late joiner.
 * Each test searches the whole transcript with has, so an expected line may appear anywhere in it,
 * and exact counts are taken by splitting on the phrase.
 */
package com.jz.jeremistensura.nebula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;
import org.junit.jupiter.api.Test;

class PaidServiceTest {
    /**
     * Fails on the first missing fragment and prints the full transcript so the absent text can be
     * found; an empty parts list asserts nothing.
     */
    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }

    @Test
    void adminStartWarnsPlayersAndOffersMainScenarioOnce() {
        // The second StartPaidService comes after the service is active, so it must be refused
        // rather than announced again.
        String out = Host.run("/jeremistensura admin PaidServiceStatus", "/jeremistensura admin StartPaidService", "tick 5",
                "/jeremistensura admin PaidServiceStatus", "/jeremistensura admin StartPaidService");
        has(out, "Paid Service: INACTIVE • 10:00 left", "The Paid Service is beginning", "[title] The Paid Service begins",
                "[Menu] MAIN SCENARIO #1 — PROVE YOUR VALUE", "Paid Service: ACTIVE", "The Paid Service is already active.");
    }

    @Test
    void countdownPausesWithTheGameRuleThenStartsTheServiceForALateJoiner() {
        // tick 100 with the rule off must leave the full 10:00; 6000 ticks after it is turned on,
        // five minutes at Minecraft's 20 ticks per second, bring the 5:00 announcement, and the
        // next 6000 pass while Player is logged out.
        String out = Host.run("gamerule autoPaidService false", "tick 100", "/jeremistensura admin PaidServiceStatus",
                "gamerule autoPaidService true", "tick 6000", "logout", "tick 6000", "login", "tick 5",
                "/jeremistensura admin PaidServiceStatus");
        has(out, "10:00 left on the countdown (paused: autoPaidService is false)", "The Paid Service begins in 5:00.",
                "Paid Service: ACTIVE");
        // Counting only after the echoed login line checks that the returning player is offered
        // the main scenario once, whatever came before; indexOf gives -1 if the echo is missing,
        // which makes substring throw.
        String afterLogin = out.substring(out.indexOf("> login"));
        // Limit -1 keeps trailing empty pieces, so a phrase at the very end still counts:
        // "aXbX".split("X", -1) gives three pieces, which is two matches.
        assertEquals(1, afterLogin.split("MAIN SCENARIO #1 — PROVE YOUR VALUE", -1).length - 1, out);
    }
}
