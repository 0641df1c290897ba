/*
 * Plays scripted command lines through Host.run and checks the returned transcript with Seen.has
 * for what each step should show. The first two tests share one prelude: four refused Dokkaebi
 * contract offers that leave the player as the target of a bounty. The other two tests cover
 * channel scenarios, where members request a random scenario and a Dokkaebi host enrols every
 * incarnation or none. The with helper joins the prelude to the commands each test adds after it.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ChannelAndBountyScenarioTest {
    /**
     * Each offer is refused with click 4 and the menu is closed before waiting for the next offer.
     * The first wait is 101 ticks and each later wait is 301 ticks. There are four refusals
     * because the refuse-option text expects the bounty after the fourth.
     */
    private static final String[] FOUR_REFUSALS = {"spawn npc_dokkaebi", "tick 101", "click 4", "close", "tick 301", "click 4",
            "close", "tick 301", "click 4", "close", "tick 301", "click 4"};

    @Test
    void fourRefusedContractsPostABountyThatPaysHalfToASurvivingTarget() {
        // At 20 ticks a second, tick 6000 is exactly the five-minute time limit. The survivor is
        // paid half of the 5000-coin reward, 2500, so the shop afterwards shows a 2,500 balance.
        String out = Host.run(with(FOUR_REFUSALS, "/jeremistensura scenario", "click 0", "tick 6000", "/jeremistensura shop"));
        has(out, "4. Refuse Offer - After four refusals, the Dokkaebi will post a five-minute bounty.",
                "[Bounty Scenario] A Bounty Scenario has begun! Reward: 5000 Coins • Time limit: 5:00.",
                "[Bounty Scenario] Objective: SURVIVE for 5:00. You are the target.",
                "0. Bounty Scenario - Active Dokkaebi channel bounty", "[Menu] BOUNTY SCENARIO", "1. Role - Target",
                "4. Reward - 2500 Coins", "You survived the Bounty Scenario and earned 2500 Coins.",
                "[Bounty Scenario] Player survived the bounty.", "Coins: 2,500 Coins");
    }

    @Test
    void aBountyTargetWhoDiesIsEliminatedWithoutPay() {
        // Dying during the bounty, then letting five ticks pass, must end it without any payout.
        String out = Host.run(with(FOUR_REFUSALS, "die", "tick 5", "/jeremistensura shop"));
        // A wallet of 0 Coins is the proof that elimination paid nothing.
        has(out, "[Bounty Scenario] Player was eliminated.", "Coins: 0 Coins");
    }

    @Test
    void channelMembersRequestARandomScenarioFromTheirNpcDokkaebiOncePerFiveMinutes() {
        // The constellation-awakening edit has to come before the contract, and the three click 7
        // presses ask for scenarios in quick succession. After one scenario starts, the later
        // requests must meet the 300-second wait.
        String out = Host.run("/jeremistensura admin StartPaidService", "tick 5", "close",
                "/tensura edit awakening Player constellation awakened true", "spawn npc_dokkaebi", "tick 101", "click 3",
                "click 7", "click 7", "click 7", "/jeremistensura scenario");
        has(out, "You signed Dokkaebi's contract: ", "[Menu] My Star Stream Channel", "Scenario started: Channel ",
                "Dokkaebi started a random channel scenario for all members.", "You may request another scenario in 300s.",
                "0. Channel ");
    }

    @Test
    void aDokkaebiHostEnrolsAllItsIncarnationsOrNoneAndPaysTheOneWhoClears() {
        // This is a prefix for admin commands that target Bob's own scenarios, completed with
        // start or cancel.
        String bob = "/jeremistensura admin scenario Bob ";
        // This is a newline-joined host sequence that opens the Dokkaebi menu and starts a channel
        // scenario. It is spliced into the script twice.
        String host = "/jeremistensura dokkaebi\nclick 2\nclick 7\nclick 0\nclick 5";
        // Bob's two admin-started scenarios fill his slots, so the first host attempt enrols
        // nobody. After Bob's scenario is cancelled, the second attempt enrols him. Giving Bob
        // 20000 EP then clears the Gain Ep scenario.
        String out = Host.run(String.join("\n", "join Bob", "/jeremistensura admin StartPaidService", "race low_grade_dokkaebi",
                "/jeremistensura dokkaebi", "click 0", "click 3", "click 1", "as Bob /jeremistensura", "as Bob click 5",
                "as Bob click 7", bob + "start f survive", bob + "start f survive", host, bob + "cancel", host,
                "as Bob ep 20000", "tick 25"));
        // Bob is paid 850 coins, and the host is told Bob cleared the scenario.
        has(out, "Bob joined your channel.", "Bob has no free scenario slot; nobody was enrolled.",
                "Channel scenario started: F-Grade Scenario — Gain Ep. 1 Incarnation was enrolled automatically.",
                "[Bob] Channel scenario reward: 850 Coins.", "Bob cleared your scenario: Channel Gain Ep.");
    }

    /**
     * Returns the first array followed by then, in order. copyOf pads the array with nulls up to
     * the combined length, and arraycopy then fills that tail.
     */
    private static String[] with(String[] first, String... then) {
        String[] lines = java.util.Arrays.copyOf(first, first.length + then.length);
        System.arraycopy(then, 0, lines, first.length, then.length);
        return lines;
    }
}
