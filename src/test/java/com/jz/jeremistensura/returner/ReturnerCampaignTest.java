/*
 * Tests the Returner campaign from offer to return: summoning into a per-player cell, what the
 * other world forbids, the skill's menu modes, the on-foot route through the library, three
 * generals and the Demon Lord, the gate on returning, and persistence across death, relog and
 * restart. Most tests start from ReturnerHost.accepted, with the offer already taken; those
 * needing config use acceptedUnder, and the persistence test reuses one folder across two Host.run
 * calls.
 */
package com.jz.jeremistensura.returner;

import static com.jz.jeremistensura.returner.ReturnerHost.ADMIN;
import static com.jz.jeremistensura.returner.ReturnerHost.accepted;
import static com.jz.jeremistensura.returner.ReturnerHost.acceptedUnder;
import static com.jz.jeremistensura.returner.ReturnerHost.sees;
import static com.jz.jeremistensura.returner.ReturnerHost.seesInOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ReturnerCampaignTest {
    @Test
    void acceptedOfferSummonsThePlayerIntoAPreparedCell() {
        // Checks that a respawn anchor sits at 10000 65 0, the centre of cell #0.
        String out = accepted("/jeremistensura returner cell", ADMIN + "enter Player", "tick 20", "useblock 10000 65 0");
        sees(out, "Starter Unique received:", "Main Scenario: Savior of the Otherworld has begun.",
                "Returner cell #0: center 10000, 0; bounds ±1000.", "Used respawn_anchor at 10000 65 0");
    }

    @Test
    void theOtherworldRefusesBedsAndShulkerBoxes() {
        // The bed is placed and used inside the cell, and its use is cancelled; the shulker box is
        // refused by the subspace that press returner 1 opens.
        String out = accepted(ADMIN + "enter Player", "tick 20", "setblock red_bed 10002 65 0", "useblock 10002 65 0",
                "select 1", "give shulker_box", "press returner 1", "click 0");
        sees(out, "Beds neither explode nor set a respawn point in the Returner world.", "Using red_bed at 10002 65 0 was cancelled",
                "That item is forbidden in Returner's subspace.");
    }

    @Test
    void offerWaitsForThePaidServiceAndCanBeRejected() {
        // Returner is learned before the service starts; the choice menu must appear only after
        // "Started the Paid Service.", and click 1 rejects it, so no cell exists and the skill
        // does nothing on press.
        String out = Host.run("learn returner", "/jeremistensura admin startpaidservice", "tick 1", "click 1",
                "/jeremistensura returner cell", "press returner");
        seesInOrder(out, "Started the Paid Service.", "[Menu] Returner — Otherworld Choice");
        sees(out, "You rejected the summoning. Your current life remains unchanged.", "No Returner cell has been allocated.",
                "Nothing happened on press.");
    }

    @Test
    void skillModesOpenTheCampaignMenusAndForgettingTheSkillReleasesIt() {
        // Modes 0 and 1 open the status menu and the empty 27-slot subspace; forgetting the skill
        // must release the cell.
        String out = accepted("tick 5", "press returner 0", "press returner 1", "forget returner", "/jeremistensura returner cell");
        sees(out, "[Menu] Returner Status", "[Menu] Returner Subspace", "0/27 slots",
                "Returner was removed. Its campaign, forced teleport and sealed state have been released.",
                "No Returner cell has been allocated.");
    }

    @Test
    void theCampaignIsWonOnFootFromTheLibraryAndTheGeneralsToTheDemonLord() throws Exception {
        // The route visits four sites by tp, each finished with attack and kill, then waits 160
        // ticks three blocks from the cell centre for the last attack and kill; the status menu
        // afterwards lists every objective complete.
        String out = acceptedUnder("[demons]\nnative_spawns_enabled = false\n", ADMIN + "enter Player", "/jeremistensura returner",
                "click 10", "tick 20", "tp 10400 66 5", "tick 20", "attack", "kill", "tp 10080 66 -375", "tick 21", "attack", "kill",
                "tp 10300 66 255", "tick 46", "tp 10300 66 255", "tick 20", "attack", "kill", "tp 9640 66 125", "tick 20", "attack",
                "kill", "tp 10000 66 3", "tick 160", "attack", "kill", "/jeremistensura returner");
        sees(out, "[action bar] General of Chains • ", "Sub-objective complete: Forgotten Magic Library discovered.",
                "[action bar] Spatial movement is sealed by the General of Chains.", "Citadel Seal claimed from the General of Ash (2/3).",
                "Player defeated the Demon Lord of the Ashen World and completed Savior of the Otherworld!", "Phase - Savior",
                "Defeat a Greater Demon - Complete", "Arch Demon Generals - 3/3", "Citadel Barrier - Complete", "Demon Lord - Complete");
        // The barrier announcement must follow the third seal claim.
        seesInOrder(out, "Citadel Seal claimed from the General of Silence (3/3).",
                "All Returner objectives are complete. The central barrier has opened and the Demon Lord has appeared.");
    }

    @Test
    void demonLordFightsAndOnlyItsOwnerCanClaimIt() throws Exception {
        // completeobjective with no name completes them all so the Demon Lord appears at once; the
        // kill command, not the player, ends it, so the objective stays incomplete, and
        // spawndemonlord is accepted afterwards.
        String out = acceptedUnder("[demons]\nnative_spawns_enabled = false\n", ADMIN + "enter Player",
                ADMIN + "completeobjective Player", "/jeremistensura returner locate", "tick 20", "attack", "tick 300", "kill",
                "/jeremistensura returner", ADMIN + "spawndemonlord Player");
        sees(out, "Demon Lord of the Ashen World: Every hero sent here became a corpse beneath my throne.",
                "The Demon Lord's citadel is at [10000, 65, 0] (31 blocks away).", "Sever!", "Decree: space is sealed around you.",
                "Killed Demon Lord of the Ashen World (dead)", "Demon Lord - Incomplete", "Demon Lord spawned.");
        // The backreference \1 matches only when current health equals max, so "health
        // 500.0/500.0" passes and "480.0/500.0" fails: the attack from 31 blocks away did no
        // damage.
        assertTrue(Pattern.compile("Attacked Demon Lord of the Ashen World \\(health ([\\d.]+)/\\1\\)").matcher(out).find(),
                "a blow from beyond its reach is absorbed by the barrier:\n" + out);
        assertFalse(out.contains("completed Savior of the Otherworld"), out);
    }

    @Test
    void returnIsPerformedOnlyAfterTheDemonLord() {
        // Holding mode 5 and the return command are refused before the boss objective; after it,
        // holding mode 5 plus 110 ticks brings the final confirmation and click 0 accepts.
        // Afterwards locate finds nothing and slot 0 is empty.
        String out = accepted("tick 5", "hold returner 5", "/jeremistensura returner return",
                ADMIN + "completeobjective Player boss", "hold returner 5", "tick 110", "click 0",
                "/jeremistensura returner", "/jeremistensura returner locate", "select 0");
        sees(out, "Return can only be invoked after completing the Otherworld campaign.",
                "Defeat the Demon Lord and finish the Returner mission before returning.",
                "[Menu] Return — Final Confirmation", "Red Fire Cannon awakened after your Return.",
                "You returned as the Sealed Returner.", "Phase - Sealed returner",
                "You do not have an active Returner Otherworld to locate.", "Holding 0 Air");
    }

    @Test
    void campaignSurvivesDeathRelogAndRestart() throws Exception {
        // A real folder lets the second Host.run start from the state the first left on disk.
        Path folder = Files.createTempDirectory("jeremis-returner");
        // Death, logout and login come before any progress; then one general is killed.
        Host.run(folder, "/jeremistensura admin startpaidservice", "learn returner", "click 0", "die", "logout", "login", "tick 20",
                "tp 10400 66 5", "tick 20", "tp 10080 66 -375", "tick 20", "attack", "kill");
        // A second player accepting later gets cell #1 at 20000, 10000 past cell #0.
        String out = Host.run(folder, "/jeremistensura returner cell", "/jeremistensura returner", "join Other",
                "as Other learn returner", "as Other click 0", "as Other /jeremistensura returner cell");
        sees(out, "Returner cell #0: center 10000, 0", "Phase - Summoned hero", "Establish in Otherworld - Complete",
                "Discover a Magic Library - Complete", "Arch Demon Generals - 1/3", "[Other] Returner cell #1: center 20000, 0");
        assertFalse(out.contains("Track General of Chains"), out);
    }
}
