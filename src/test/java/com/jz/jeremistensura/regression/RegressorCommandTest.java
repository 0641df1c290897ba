/*
 * Tests the Regressor's commands for one player and for a group: the self-contract from The Oldest
 * Dream, the paused-death choice between regressing and refusing, exact skill IDs in contracts,
 * the displayed constellation rank, and Group Regression invitations. Shared command prefixes sit
 * in constants, and every test runs one script, then checks that each expected reply appears
 * somewhere in the transcript. The has helper here is also used by NpcIncarnationTest.
 */
package com.jz.jeremistensura.regression;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

/** Contracts between two players are run in world/ConstellationTwoPlayerTest; here the self-contract and group regression. */
class RegressorCommandTest {
    /**
     * Used by three of the four tests before Regressor can be offered or contracted.
     */
    private static final String PAID = "/jeremistensura admin StartPaidService";
    private static final String SELF = "/jeremistensura contract self jeremistensura:regressor";
    /**
     * The trailing space lets a subcommand be appended, so ME + "health" addresses Player as its
     * own incarnation.
     */
    private static final String ME = "/jeremistensura incarnation Player ";

    static void has(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
    }

    @Test
    void theOldestDreamContractsItselfThenLocatesAndOffersScenariosToItsOwnIncarnation() {
        // ep sets the pool: the first SELF at 10,000,000 is under the 20,000,000 floor, and the
        // second at 40,000,002 succeeds and halves EP to 20,000,001. Later, scenario offers to the
        // self-incarnation are refused before Historical-grade, then refused for an undefined
        // name, and arrive once the custom slay elimination exists.
        String out = Host.run(PAID, "learn reader", "mastery reader", "ep 40000000", "ep 40000002", "ep 10000000", SELF,
                "ep 40000002", SELF, "close", SELF, ME + "health", ME + "location", ME + "sponsor tensura:survivor",
                "/jeremistensura sponsor-summon accept", ME + "scenario start slay", "/tensura edit forceevo Player constellation",
                ME + "scenario start slay",
                ME + "scenario custom c \"slay\" \"Slay a Villager\" elimination entity minecraft:villager 1 5 0",
                ME + "scenario start slay");
        has(out, "Reader → The Oldest Dream", "Regressor requires at least 20,000,000 EP.",
                "You sponsored yourself and obtained Regressor.",
                "You are now your own Sponsor. Your EP was reduced from 40000002 to 20000001",
                "You must currently possess The Oldest Dream to grant Regressor.", "Player HP: 20/20",
                "Player is in minecraft:overworld at 0, 64, 0",
                "The Regressor self-contract does not permit additional self-bestowals.", "No incarnation summon request is pending.",
                "You must unlock Historical-grade before offering Sponsor scenarios.", "No custom scenario named 'slay'.",
                "A scenario has arrived from Player: Slay a Villager.");
    }

    @Test
    void aPausedDeathWaitsForRegressOrRefuseAndVoluntaryRegressionNeedsNoDeath() {
        // Voluntary regression is tried before Regressor is held. After the second offer is
        // accepted, regress is refused without a death; a death then pauses and offers the choice,
        // regress starts Regression 1, the next death is refused into a normal death, and
        // voluntary regression starts Regression 2 without dying. The group lines then test
        // inviting oneself and answering when nothing is pending.
        String out = Host.run("/jeremistensura regression voluntary", PAID,
                "/jeremistensura admin offer oldest_dream_regressor Player", "/jeremistensura contract decline",
                "/jeremistensura contract decline", "/jeremistensura admin offer oldest_dream_regressor Player",
                "/jeremistensura contract accept", "close", "/jeremistensura contract accept",
                "/jeremistensura regression regress", "die", "/jeremistensura regression regress", "close", "die",
                "/jeremistensura regression refuse", "/jeremistensura regression refuse", "/jeremistensura regression voluntary",
                "close", "/jeremistensura groupregression Player", "/jeremistensura groupregression accept",
                "/jeremistensura groupregression decline", ME + "check");
        has(out, "You do not possess Regressor.", "The sponsorship request was declined.", "No sponsorship request was pending.",
                "The unseen Oldest Dream's contract granted Regressor.", "No valid sponsorship request remains.",
                "Death is not currently paused.", "> die\nChoose a worldline, or refuse to die normally: [REGRESS] [REFUSE]",
                "Regression 1 started.", "Regression refused.\nPlayer died", "Regression 2 started.",
                "Regression proceeded by your decision alone.", "You are already part of your Regression.",
                "No valid Group Regression invitation remains.", "No invitation was pending.",
                "That player is not your permanent incarnation.");
    }

    @Test
    void contractsNeedExactIdsAndTheDisplayedRankFollowsTheAwakenedGrade() {
        // No Paid Service is started; contracts fail on inexact IDs or on lacking the skill.
        // Before awakening, picking a grade only reports that the rank follows the current grade,
        // and a sponsor alias needs Historical-grade; after the constellation awakening
        // mythical-grade is still refused that way while historical-grade is accepted.
        String out = Host.run("/jeremistensura contract self jeremistensura:reader", "/jeremistensura contract Player pride",
                "/jeremistensura contract Player tensura:survivor", "/jeremistensura contract Player jeremistensura:regressor",
                "/jeremistensura nick rank foo", "/jeremistensura nick rank historical-grade",
                "/jeremistensura nick sponsor Abyssal Witness", "/tensura edit forceevo Player constellation",
                "/jeremistensura nick rank mythical-grade", "/jeremistensura nick rank historical-grade");
        has(out, "Self-contracts only support the exact Regressor ID: jeremistensura:regressor.",
                "Contracts now require exact namespaced skill IDs", "You do not possess an eligible sponsored ability with that exact ID.",
                "You must currently possess The Oldest Dream to grant Regressor.",
                "Choose historical-grade, narrative-grade, or mythical-grade.",
                "The displayed cosmic grade always follows your current highest grade (unawakened).",
                "A constellation alias requires Historical-grade. Required EP: 5000000.",
                "The displayed cosmic grade always follows your current highest grade (Historical-grade).",
                "Your displayed constellation rank is now Historical-grade.");
    }

    @Test
    void aRegressorInvitesAtMostFourCompanionsAndThoseWhoJoinedCrossIntoTheNextWorldlineOnlyOnce() {
        // The first invite comes before Player holds Regressor. Bob, Carol, Dave and Eve fill the
        // four companion slots, so Fred is refused. Bob masters Stab but only learns Collector;
        // after the voluntary regression he cannot learn Stab again yet can relearn Collector. The
        // last invite finds Group Regression used up.
        String out = Host.run("join Bob", "join Carol", "join Dave", "join Eve", "join Fred", "/jeremistensura groupregression Bob",
                PAID, "/jeremistensura admin offer oldest_dream_regressor Player", "/jeremistensura contract accept", "close",
                "/jeremistensura groupregression Bob", "/jeremistensura groupregression Bob", "/jeremistensura groupregression Carol",
                "/jeremistensura groupregression Dave", "/jeremistensura groupregression Eve", "/jeremistensura groupregression Fred",
                "as Carol /jeremistensura groupregression decline", "as Bob learn stab", "as Bob mastery stab",
                "as Bob learn collector", "as Bob /jeremistensura groupregression accept", "/jeremistensura groupregression Bob",
                "/jeremistensura regression voluntary", "close", "as Bob learn stab", "as Bob learn collector",
                "/jeremistensura groupregression Carol");
        has(out, "Only a Regressor may invite companions.",
                "[Bob] Player invited you into their one-time Group Regression. [JOIN REGRESSION] [DECLINE]",
                "That player already has your Group Regression invitation.", "A maximum of four companions may be invited.",
                "[Carol] Group Regression invitation declined.", "[Bob] You joined the next Group Regression.",
                "Bob joined the Group Regression.", "That player already joined your next Group Regression.",
                "[Bob] You crossed into the Regressor's new worldline.",
                "[Bob] Could not learn Stab.\n> as Bob learn collector\n[Bob] Learned Collector.",
                "Group Regression has already been consumed forever.");
    }
}
