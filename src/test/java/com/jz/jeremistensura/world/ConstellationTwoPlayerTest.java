/*
 * Scripts two players, Player as Sponsor and Bob as Incarnation, through contracts, scenarios with
 * EP escrow, projection, observation, manifestation, summons and contract limits, and checks the
 * transcript. Every test except the Oldest Dream one starts from the shared SPONSOR prefix, and
 * the ordered has() requires the messages to appear in sequence. Commands prefixed with "as Bob"
 * run for the second player, and "[Bob]" marks messages that Bob sees.
 */
package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Player, a Narrative-grade Constellation, sponsors Bob; the incarnation-side jobs need the second player. */
class ConstellationTwoPlayerTest {
    /**
     * Shared setup: Bob joins, Player is forced into a Constellation, the paid service starts and
     * 1210 ticks pass, Player gets 50,000,000 EP, and water manipulation is learned so it can be
     * offered.
     */
    private static final String[] SPONSOR = {"join Bob", "/tensura edit forceevo Player constellation",
            "/jeremistensura admin StartPaidService", "tick 1210", "ep 50000000", "learn tensura:water_manipulation"};
    private static final String OFFER = "/jeremistensura contract Bob tensura:water_manipulation";
    private static final String ACCEPT = "as Bob /jeremistensura contract accept";

    /**
     * Prepends SPONSOR so that every test starts from the same sponsor state.
     */
    private static String run(String... lines) {
        List<String> all = new ArrayList<>(List.of(SPONSOR));
        all.addAll(List.of(lines));
        return Host.run(all.toArray(String[]::new));
    }

    /**
     * Each search starts just past the previous match, so the texts must appear in this order; a
     * message that is expected twice must be listed twice.
     */
    private static void has(String out, String... texts) {
        int from = 0;
        for (String text : texts) {
            int at = out.indexOf(text, from);
            assertTrue(at >= 0, "missing '" + text + "' (in this order) in:\n" + out);
            from = at + text.length();
        }
    }

    @Test
    void theIncarnationDeclinesThenAcceptsIsChosenAndItsQuestIsEscrowedRefundedOnDeclineAndPaidWithTheChosenBonus() {
        // The escrow takes 10,000 of 50,000,000 EP, leaving 49,990,000; Bob's decline refunds it
        // back to 50,000,000. The second quest is cleared, and its reward shows the ×1.25
        // multiplier, with Bob marked Chosen earlier in the script.
        String out = run(OFFER, "as Bob /jeremistensura contract decline", OFFER, ACCEPT,
                "/jeremistensura constellation choose Bob", "/jeremistensura constellation quest Bob", "click 30",
                "/jeremistensura constellation quest Bob", "as Bob /jeremistensura scenario", "as Bob click 0", "as Bob click 7",
                "/jeremistensura constellation quest Bob", "click 0", "click 0", "click 30",
                "as Bob /jeremistensura scenario", "as Bob click 0", "as Bob click 6", "as Bob ep 100000", "tick 40",
                "/jeremistensura constellation status");
        has(out, "[Bob] The sponsorship request was declined.", "The prospective incarnation declined the contract.",
                "upon you at no cost.", "Bob accepted your permanent contract. You spent 0 EP.", "Bob is now your Chosen Incarnation.",
                "has marked you as Chosen.", "[Bob] A scenario has arrived from The Narrative-grade Constellation", "Scenario offered to Bob.",
                "Escrows 10,000 of your EP (you have 49,990,000).", "[Bob] Scenario declined.", "Bob declined your scenario.",
                "(you have 50,000,000)", "Gain 10 EP - Offered", "[Bob] Scenario started: Gain 10 EP",
                "Bob cleared your scenario: Gain 10 EP.", "[Bob]   4. Reward - 10,000 EP (×1.25)",
                "Quests: 1 completed, 0 failed", "Chosen: Bob");
    }

    @Test
    void theScenarioEditorsExactNumbersAreTypedInAndShown() {
        // The numbers are sent in this order: amount 25, time 90 s, reward 1,500 (which is also
        // the escrow), penalty 200 and life counter 3.
        String out = run(OFFER, ACCEPT, "/jeremistensura constellation quest Bob", "send set_scenario_numbers Bob 25 90 1500 200 3");
        // Searching only from the echoed send line keeps earlier menu output from matching.
        has(out.substring(out.indexOf("> send set_scenario_numbers")), "[Menu] Scenario for Bob", "3. Amount: 25", "4. Time: 90s",
                "9. Reward amount: 1,500", "Escrows 1,500 of your EP", "15. Penalty amount/ticks: 200", "20. Life counter: 3");
    }

    @Test
    void theSponsorObservesProjectsManifestsIsSummonedAndEndsTheContract() {
        // Observing shows Player's position at y 66 and returning puts it back at 64. The
        // projected vessel has 8.0 health, which is 40% of 20, and "tick 6020" ends the
        // projection. Bob's Probability of 250,000 is refunded on decline and drops to 50,000 once
        // the 200,000 summon is accepted.
        String out = run(OFFER, ACCEPT, "/jeremistensura constellation observe Bob", "status",
                "/jeremistensura constellation project Bob", "/jeremistensura constellation return", "status",
                "/jeremistensura constellation project Bob", "status", "tick 6020", "status",
                "/jeremistensura constellation project Bob",
                "/jeremistensura admin probability Player set 40000", "/jeremistensura constellation manifest Bob",
                "/jeremistensura constellation manifest Bob", "as Bob die", "as Bob status",
                "/jeremistensura admin probability Bob set 250000", "as Bob /jeremistensura sponsor summon",
                "/jeremistensura sponsor-summon decline", "as Bob /jeremistensura constellation status",
                "as Bob /jeremistensura sponsor summon", "/jeremistensura sponsor-summon accept",
                "as Bob /jeremistensura constellation status", "/jeremistensura constellation observe Bob",
                "/jeremistensura incarnation Bob contract end", "tick 20", "as Bob /jeremistensura sponsor status",
                "as Bob forget tensura:water_manipulation", "/jeremistensura constellation status");
        has(out, "Observing Bob.", "health 20.0/20.0 at 0.5 66.0 0.5",
                "Return from your current projection or observation first.", "You returned from observation.",
                "health 20.0/20.0 at 0.5 64.0 0.5", "You projected a vessel beside Bob with 40% of your stats.",
                "health 8.0/8.0 at 2.0 64.0 2.0", "Your projection ended; you returned safely.",
                "health 8.0/20.0 at 0.5 64.0 0.5", "Your next projection is ready in 29",
                "You manifested beside Bob; they are shielded from one death.", "Your next death will be prevented.",
                "Your manifestation already shields that Incarnation.", "[Bob] Your Constellation's guard shattered in your place.",
                "health 1.0/20.0", "Bob is trying to summon you to their location.",
                "[Bob] Your Sponsor declined the summon. The Probability cost was refunded.", "[Bob] Probability: 250000",
                "You accepted the summon and descended beside your incarnation.", "accepted your summon.", "[Bob] Probability: 50000",
                "Observing Bob.", "You ended your permanent contract with Bob.", "ended your permanent contract.",
                "You returned from observation.", "[Bob] You currently have no NPC Sponsor offers.",
                "[Bob] Could not forget tensura:water_manipulation.", "Incarnations: 0 / 3");
    }

    @Test
    void oneContractPerIncarnationNoSponsoringWhileSponsoredAndAFailedQuestRefundsTheEscrow() {
        // A second OFFER to Bob, and Bob offering to Carol, are both refused. The resistance
        // bestowal costs 500,000 EP, so after the failed quest's escrow is refunded Player shows
        // 49,500,000. Bob has 0 Probability for the first summon, and Player is offline for the
        // second.
        String out = run("join Carol", OFFER, ACCEPT, OFFER, "as Bob /jeremistensura contract Carol tensura:water_manipulation",
                "learn tensura:water_attack_resistance", "/jeremistensura incarnation Bob sponsor tensura:water_attack_resistance",
                "/jeremistensura incarnation Bob sponsor tensura:water_attack_resistance", "as Bob /jeremistensura sponsor summon",
                "logout", "as Bob /jeremistensura sponsor summon", "login", "/jeremistensura constellation quest Bob", "click 30",
                "as Bob /jeremistensura scenario", "as Bob click 0", "as Bob click 6", "as Bob die",
                "/jeremistensura constellation quest Bob", "/jeremistensura constellation status");
        has(out, "That player already belongs to a permanent constellation contract.",
                "[Bob] You cannot become a Sponsor while you have a Player or NPC Sponsor yourself.",
                "You spent 500000 EP to bestow Water Attack Resistance", "That incarnation already possesses the selected ability.",
                "[Bob] Summoning your player Sponsor requires 200000 Probability. You have 0.", "[Bob] Your player Sponsor is not online.",
                "Scenario offered to Bob.", "[Bob] Scenario started: Defeat 10 Monsters", "Bob failed your scenario: Defeat 10 Monsters.",
                "(you have 49,500,000)", "Quests: 0 completed, 1 failed");
    }

    @Test
    void theOldestDreamMakesAnotherPlayerItsRegressorAndChosenIncarnation() {
        // No SPONSOR prefix: with the Oldest Dream, making Bob the Regressor halves Player's EP
        // from 40,000,002 to 20,000,001, and a later attempt with Carl is refused because
        // Regressor can be given only once.
        String out = Host.run("join Bob", "/jeremistensura admin StartPaidService", "learn reader", "mastery reader", "ep 40000000",
                "ep 40000002", "/jeremistensura contract Bob jeremistensura:regressor", "as Bob /jeremistensura sponsor status",
                "/jeremistensura incarnation Bob check", "/jeremistensura contract Bob jeremistensura:regressor",
                "/jeremistensura constellation status", "join Carl", "/jeremistensura contract Carl jeremistensura:regressor");
        has(out, "Reader → The Oldest Dream", "[Bob] The Oldest Dream granted you Regressor.",
                "Bob became your Regressor and Chosen Incarnation. Your EP was reduced from 40000002 to 20000001.",
                "[Bob] Granted abilities: Regressor [jeremis_tensura:regressor]", "Incarnation status: Bob", "Regression: 0",
                "[Bob] A Constellation is observing your current incarnation.", "That player already has a Sponsor.",
                "Incarnations: 1 / 0", "Chosen: Bob", "The Oldest Dream may bestow Regressor onto only one person forever.");
        // Checked separately because has() can only prove that a text is present, not that it is
        // absent.
        assertFalse(out.contains("[Carl] The Oldest Dream granted you Regressor."), out);
    }

    @Test
    void aQuestDeclinedWhileTheSponsorIsAwayIsRefundedWhenTheSponsorReturns() {
        // Player logs out before Bob declines, so the refund can only be reported after the
        // "login" and the 20 ticks that follow.
        String out = run(OFFER, ACCEPT, "/jeremistensura constellation quest Bob", "click 30", "logout",
                "as Bob /jeremistensura scenario", "as Bob click 0", "as Bob click 7", "login", "tick 20",
                "/jeremistensura constellation quest Bob");
        // Including the echoed "> login" in the ordered check proves that the refund line comes
        // after the login.
        has(out, "Scenario offered to Bob.", "[Bob] Scenario declined.", "> login", "(you have 50,000,000)");
    }
}
