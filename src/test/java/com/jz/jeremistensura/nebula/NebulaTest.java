/*
 * Covers a single-player Nebula led by Player. The tests check the leader's commands, the refusals
 * that role rank and Nebula level impose, and treasury deposits and withdrawals of coins, items
 * and EP. Each test creates Star Hall with the operator command in CREATE and reads the leader's
 * replies from the transcript.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.nebula.PaidServiceTest.has;

import com.jz.jeremistensura.Host;
import org.junit.jupiter.api.Test;

class NebulaTest {
    private static final String CREATE = "/jeremistensura admin nebula create \"Star Hall\" SH Player";

    @Test
    void leaderRunsAnOperatorCreatedNebula() {
        // /nebula runs before the Nebula exists, so it opens the founder form; the remaining
        // leader commands follow creation.
        String out = Host.run("/jeremistensura admin StartPaidService", "/nebula", CREATE, "/jeremistensura nebula info",
                "/nebula list", "/nebula rankings", "/nebula announce Gather at dawn", "/nebula role create scout Scout Team",
                "/nebula role permission scout invite true", "/nebula role priority scout 5",
                "/nebula settings identity description A guild of stars", "/nebula treasury settings daily_limit 100",
                "/nebula chat nebula", "chat hello team", "/nebula tag", "/nebula home", "/nebula exit");
        has(out, "Create a Nebula - Interactive founder form", "Created Star Hall [SH] led by Player.",
                "Star Hall [SH] • Level 1", "1 Nebula(s)", "#1 Star Hall", "[SH Announcement] Gather at dawn",
                "Created the role Scout Team.", "Scout Team: Invite granted.", "Scout Team priority: 20.",
                "Updated the Nebula description.", "Treasury daily_limit set to 100.", "[Nebula] [SH] Player: hello team",
                "Nebula tag hidden.", "Welcome to Star Hall's Nebula-Earth headquarters.", "Returned from the Nebula headquarters.");
    }

    @Test
    void rolesSettingsAndRelationsRefuseWhatRankOrLevelForbids() {
        // The player-side create fails on the 30-scenario founding rule, so CREATE makes Star
        // Hall. Creating Other then fails because Player already belongs to a Nebula. The Nebula
        // stays at Level 1, so each level-gated feature reports its unlock level.
        String out = Host.run("/nebula create Stars ST earth", CREATE, "/jeremistensura admin nebula create Other OT Player",
                "/nebula role create X Bad", "/nebula role permission founder invite false", "/nebula role priority member 100",
                "/nebula role assign Player member", "/nebula settings recruitment open", "/nebula settings cosmetic head",
                "/nebula chat alliance", "/nebula leave", "/nebula authority call", "/nebula diplomacy ally SH",
                "/nebula war declare SH", "/nebula sharedskill anything");
        has(out, "Founding requires 30 completed scenarios (0).", "That player already belongs to a Nebula.",
                "Role ids are 2-16 lowercase letters", "You can't edit that role or permission.",
                "That priority change is outside your permitted hierarchy.", "You can only assign roles below your own position.",
                "Recruitment tools unlock at Level 2.", "Cosmetic particles unlock at Level 5.",
                "Alliance chat requires an allied Nebula.", "The Founder can't leave", "Collective Authorities unlock at Level 3.",
                "Unknown Nebula: SH", "The shared Extra Skill unlocks at Level 4.");
    }

    @Test
    void treasuryHoldsCoinsItemsAndCurrenciesWithinTheirLimits() {
        // From a wallet of 1000, the 5000 contribution is refused and 600 moves to the treasury,
        // leaving 400. Withdrawing 700 is refused with the treasury at 600, and withdrawing 100
        // ends at 500 in both wallet and treasury. The item steps check the category lock and a
        // bad index 5 against the stored index 0, and withdrawing 500 EP fails after only 400 was
        // deposited.
        String out = Host.run(CREATE, "/jeremistensura admin nebula coins set Player 1000", "/nebula contribute coins 5000",
                "/nebula contribute coins 600", "/nebula withdraw coins 700", "/nebula withdraw coins 100",
                "/nebula treasury lock other true", "/nebula contribute item", "/nebula treasury lock other false",
                "/nebula contribute item", "/nebula withdraw item 5", "/nebula withdraw item 0", "ep 1000",
                "/nebula contribute currency ep 400", "/nebula withdraw currency ep 500", "/nebula info", "/nebula coins");
        has(out, "You do not have 5000 Coins.", "Contributed 600 Coins. Treasury: 600.", "The treasury holds 600 Coins.",
                "Withdrew 100 Coins.", "The other category is locked.", "Deposited Guidebook x1.", "No stored stack at that index.",
                "Withdrew Guidebook x1.", "Deposited 400 EP.", "Not enough ep (400).", "Treasury 500 Coins",
                "Coin wallet: 500 Coins.");
    }
}
