/*
 * Checks Nebula interactions between players joined into the same session: membership by
 * application and invite, roles and leadership transfer, wallet payments, diplomacy and war. SH is
 * led by Player and OT by Bob. Replies seen by another player carry a bracketed name such as
 * [Bob], so each fragment also shows who saw it. Each test starts the Paid Service first.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.nebula.PaidServiceTest.has;

import com.jz.jeremistensura.Host;
import org.junit.jupiter.api.Test;

class NebulaTwoPlayerTest {
    private static final String SH = "/jeremistensura admin nebula create \"Star Hall\" SH Player";
    private static final String OT = "/jeremistensura admin nebula create Other OT Bob";

    @Test
    void secondPlayerAppliesIsAcceptedLeavesAndRejoinsByInvite() {
        // Accepting before any application fails, applying again while already a member fails, and
        // Bob's default position can't handle diplomacy. Member counts go from 2/5 to 1/5 after he
        // leaves, then back to 2/5.
        String out = Host.run("/jeremistensura admin StartPaidService", "join Bob deop", SH, "as Bob /nebula apply XX",
                "/nebula accept Bob", "as Bob /nebula apply SH", "/nebula accept Bob", "as Bob /nebula apply SH",
                "as Bob /nebula info", "as Bob /nebula diplomacy ally SH", "as Bob /nebula leave", "/nebula info",
                "/nebula invite Bob", "as Bob /nebula apply SH", "/nebula info");
        has(out, "[Bob] [action bar] Unknown Nebula: XX", "[action bar] That player has not applied.",
                "Bob applied to join Star Hall.", "[Bob] Application sent to Star Hall.", "[Bob] Bob joined Star Hall.",
                "[Bob] [action bar] You already belong to a Nebula.", "[Bob] Leader Player • 2/5 members",
                "[Bob] [action bar] Your Nebula position cannot manage diplomacy.", "[Bob] You left Star Hall.",
                "Leader Player • 1/5 members", "[Bob] Player invited you to Star Hall. Join with /nebula apply SH",
                "Invited Bob.");
        // Searching only from the invite onward proves the rejoin, because the same join and count
        // lines already appeared after the first accept.
        has(out.substring(out.indexOf("> /nebula invite Bob")), "Bob joined Star Hall.", "Leader Player • 2/5 members");
    }

    @Test
    void secondMemberGetsRolesChatLeadershipAndIsKickedOnlyFromBelow() {
        // Leadership can't be given by role assign, only by transfer. While Bob leads he can't
        // kick Player. Once Bob hands leadership back, Player outranks him and removes him.
        String out = Host.run("/jeremistensura admin StartPaidService", "join Bob", SH, "/nebula invite Bob", "as Bob /nebula apply SH",
                "/nebula role assign Bob leader", "/nebula role assign Bob executive", "/nebula chat nebula", "chat hi team",
                "/nebula transfer Bob", "as Bob /nebula kick Player", "as Bob /nebula transfer Player", "/nebula kick Bob",
                "/nebula info");
        has(out, "That role can't be assigned; use transfer for leadership.", "Bob is now Executive.",
                "[Bob] [Nebula] [SH] Player: hi team", "[Bob] Bob is the new Leader of Star Hall.",
                "[Bob] [action bar] You can't remove Player.", "[Bob] Player is the new Leader of Star Hall.",
                "[Bob] [action bar] You were removed from Star Hall.", "Removed Bob.", "Leader Player • 1/5 members");
    }

    @Test
    void coinsPaidToAnotherPlayerOnlyFromTheWallet() {
        // Player starts with 100 Coins. Paying 30 leaves 70 and gives Bob 30. The 71 payment
        // exceeds 70 and self-payment is refused. Bob's zero payment leaves the wallets at 30 and
        // 70.
        String out = Host.run("/jeremistensura admin StartPaidService", "join Bob", "/jeremistensura admin nebula coins set Player 100",
                "/nebula coins pay Bob 30", "/nebula coins pay Bob 71", "/nebula coins pay Player 5", "as Bob /nebula coins pay Player 0",
                "as Bob /nebula coins", "/nebula coins");
        has(out, "Paid 30 Coins to Bob. Balance: 70.", "[Bob] Player paid you 30 Coins. Balance: 30.",
                "[action bar] You do not have 71 Coins.", "[action bar] Choose another online player to pay.",
                "[Bob] Coin wallet: 30 Coins.", "Coin wallet: 70 Coins.");
    }

    @Test
    void diplomacyMovesBothNebulasThroughAllianceNeutralityAndRivalry() {
        // Accept with no proposal fails. The first ally proposes, the repeat is refused while
        // pending, and Bob's accept allies both sides. Rival is refused from alliance and neutral
        // resets the relation. Bob then declares rivalry, and an ally proposal from rivalry allies
        // them again.
        String out = Host.run("/jeremistensura admin StartPaidService", "join Bob", SH, OT, "/nebula diplomacy accept OT",
                "/nebula diplomacy ally OT", "/nebula diplomacy ally OT", "as Bob /nebula diplomacy accept SH", "/nebula info",
                "/nebula diplomacy rival OT", "/nebula diplomacy neutral OT", "as Bob /nebula diplomacy rival SH",
                "as Bob /nebula diplomacy ally SH", "/nebula diplomacy ally OT", "/nebula diplomacy ally SH");
        has(out, "[action bar] Other has not proposed an alliance.", "Alliance proposed to Other.",
                "[Bob] Diplomacy update from Star Hall: Alliance Pending.",
                "[action bar] An alliance can only be proposed from neutrality or rivalry.",
                "[Bob] Your Nebula is now allied with Star Hall.", "Diplomacy update from Other: Allied.", "• 1 allies",
                "[action bar] Only a neutral Nebula can be declared a rival.", "Relations with Other are neutral.",
                "[Bob] Star Hall is now your rival.", "Diplomacy update from Other: Rival.", "[action bar] Unknown Nebula: SH");
        // The final alliance message is searched only after Bob's renewed proposal, so the first
        // alliance can't satisfy it.
        has(out.substring(out.indexOf("> as Bob /nebula diplomacy ally SH")), "Your Nebula is now allied with Other.");
    }

    @Test
    void warIsDeclaredPaidForSurrenderedOnTermsAndStartedAndStoppedByAnOperator() {
        // Carl joins OT to give it a member who isn't an officer. Declaring fails at Level 1, then
        // on an empty treasury; once funded, SH declares and a second declaration is refused. SH
        // ends with 20000 - 10000 + 300 = 10,300 and OT with 500 - 300 = 200. Bob must accept
        // exactly the 300 proposed, and Carl leaving mid-war marks him a deserter.
        String out = Host.run("/jeremistensura admin StartPaidService", "join Bob", "join Carl", SH, OT,
                "/jeremistensura admin nebula addmember OT Carl", "/nebula war declare OT",
                "/jeremistensura admin nebula level set SH 4", "/jeremistensura admin nebula level set OT 4",
                "/nebula war declare OT", "/jeremistensura admin nebula treasury add SH 20000",
                "/jeremistensura admin nebula treasury add OT 500", "/nebula war declare OT", "/nebula war declare OT",
                "as Carl /nebula war surrender", "/nebula war terms 300", "as Bob /nebula war accept 200",
                "as Bob /nebula war accept 300", "as Carl /nebula leave", "as Carl /nebula apply SH",
                "as Bob /nebula war surrender", "/nebula info SH", "/nebula info OT", "as Bob /nebula diplomacy neutral SH",
                "/jeremistensura admin nebula war start SH OT", "/nebula war join", "/nebula war objective",
                "/nebula war objective", "/jeremistensura admin nebula war stop SH", "/jeremistensura admin nebula war stop SH");
        // After an admin starts the war, the repeated objective is refused while it is held, and
        // the second admin stop finds no open war.
        has(out, "Both Nebulas must be Level 4 to wage war.", "Declaring war costs 10000 treasury Coins.",
                "[Bob] Star Hall declared war on Other in Nebula-Earth", "One of the Nebulas is already at war.",
                "[Carl] [action bar] Only authorized officers of a principal Nebula may surrender.",
                "[Bob] Proposed surrender terms: 300 Coins.", "[Bob] [action bar] The proposed terms are 300 Coins, not 200.",
                "[Bob] Surrender terms accepted: 300 Coins.", "[Carl] You left Other. Deserters can't join another Nebula for a day.",
                "[Carl] [action bar] Deserters can't join another Nebula yet.", "[Bob] Star Hall won the war!",
                "5,000 Prestige", "Treasury 10,300 Coins", "Treasury 200 Coins",
                "[Bob] [action bar] Relations can't return to neutral during war or recovery.",
                "[Bob] The war between Star Hall and Other has begun!", "Entered war staging.", "Objective scored (+10). Score 10 - 0.",
                "This objective is still held", "[Bob] War cancelled safely: stopped by an administrator", "Star Hall has no open war.");
    }

    @Test
    void aPlayerDropsExperienceOnDeathButKeepsItInAnActiveWarsDimension() {
        // The first death, outside any war, leaves a 35-point orb that Bob can see. After both
        // sides join an admin-started war, the same death leaves nothing nearby.
        String out = Host.run("/jeremistensura admin StartPaidService", "join Bob", SH, OT, "/xp add Player 5 levels", "die",
                "as Bob items", "/xp add Player 20 levels", "/jeremistensura admin nebula war start SH OT", "/nebula war join",
                "as Bob /nebula war join", "die", "as Bob items");
        has(out, "Gave 5 experience levels to Player", "[Host] Experience orb: 35 at",
                "Entered war staging.", "> as Bob items\n[Host] No dropped items nearby");
    }
}
