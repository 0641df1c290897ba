/*
 * Scripts the NPC Sponsor system through the Host and checks the transcript: offer hands,
 * contracts, scenarios, Favor thresholds, manifestations and admin commands. Several tests pass a
 * temporary world folder, either to supply a config file or to run twice so that the second run
 * sees the state saved by the first. The constants are the shared steps that raise the race, start
 * the paid service, and offer and accept the Witch.
 */
package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class NpcSponsorTest {
    private static final String RICH = "race fourth_stage_transcendent";
    private static final String PAID = "/jeremistensura admin StartPaidService";
    private static final String WITCH = "/jeremistensura admin offer satella_return_by_death Player";
    private static final String ACCEPT_WITCH = "/jeremistensura sponsor accept witch_who_consumed_half_the_world";

    private static void has(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
    }

    @Test
    void offersAreListedViewedDeclinedAndAcceptedThenScenariosAreGivenRequestedAndFailed() {
        // The first intervention fails on Favor and must be the only one to print the 750-Favor
        // message; Favor is then set to 800, so the second succeeds, and the gift's 250 cost
        // follows. "die" during the accepted scenario produces SCENARIO FAILED with the Weakness
        // penalty.
        String out = Host.run(RICH, PAID, "tick 40", "/jeremistensura sponsor offers",
                "/jeremistensura", "click 2", "click 0", "click 3", "/jeremistensura sponsor view nobody",
                WITCH, "/jeremistensura sponsor view Witch Who Consumed Half the World", ACCEPT_WITCH,
                "/jeremistensura sponsor status",
                "/jeremistensura admin sponsor give Player historical", "/jeremistensura sponsor scenario view",
                "/jeremistensura sponsor scenario decline",
                "/jeremistensura sponsor scenario request", "/jeremistensura sponsor scenario accept",
                "/jeremistensura sponsor favor intervention", "/jeremistensura admin sponsor favor Player set 800",
                "/jeremistensura sponsor favor intervention", "/jeremistensura sponsor favor gift", "die", "tick 5");
        has(out, "A new Sponsor hand has appeared.", "You have 5 Sponsor offer(s).", "3. Decline this offer", "You declined ",
                "That constellation is not in your current sponsor hand.", "That offer is available in Sponsors & Constellations.",
                "Your permanent contract with the Myth-grade constellation 'Witch Who Consumed Half the World' has been established.",
                "NPC Sponsor: Witch Who Consumed Half the World", "Historical Scenario", "7. ACCEPT", "Sponsor Favor: 0 -> -5",
                "Sponsor Favor: -5 -> 800", "Your Sponsor gifted you ", "The request consumed 250 Favor.", "SCENARIO FAILED",
                "Failure - Weakness II for 10 minutes");
        assertEquals(1, out.split("Sponsor intervention requires 750 Favor.", -1).length - 1, out);
    }

    @Test
    void aCompletedScenarioPaysCoinsAndCountsTowardDomains() throws Exception {
        Path world = Files.createTempDirectory("jeremis-sponsor");
        // The config turns off the other objective kinds and sets kill_targets to 1, so killing
        // one villager completes the scenario.
        Files.writeString(Files.createDirectories(world.resolve("run/config")).resolve("jeremis_tensura-hosting.toml"),
                "[npc_objectives]\nboss = false\ngain_ep = false\nsurvive = false\nlow_hp = false\ntravel = false\n"
                        + "kill_targets = [1, 1, 1]\n");
        String out = Host.run(world, RICH, PAID, WITCH, ACCEPT_WITCH, "/jeremistensura admin sponsor give Player historical",
                "/jeremistensura sponsor scenario accept", "spawn villager", "attack", "kill", "/jeremistensura domain status");
        has(out, "+50,000 Coins.", "Completed S-grade-or-higher scenarios: 1/5");
    }

    @Test
    void aSponsorFromTheHandBestowsItsTensuraAbilityFavorRewardsAndStigmas() throws Exception {
        Path world = Files.createTempDirectory("jeremis-sponsor");
        // The first run only draws and lists the hand, and the menu output is parsed for a sponsor
        // to pick.
        String hand = Host.run(world, RICH, PAID, "tick 40", "/jeremistensura", "click 2");
        // Captures the single-digit menu index of the first graded entry whose name is not one of
        // the four excluded sponsors.
        Matcher stigmaSponsor = Pattern.compile(" (\\d)\\. (?!Sleeping Lady|Bald General|Dog Who|Secretive Plotter).+ - \\w+-grade\n").matcher(hand);
        assertTrue(stigmaSponsor.find(), hand);
        // This second run on the same world reopens the saved hand, picks that index and accepts
        // it, then raises Favor to 500 and to 1000.
        String out = Host.run(world, "/jeremistensura", "click 2", "click " + stigmaSponsor.group(1), "click 2",
                "/jeremistensura admin sponsor favor Player set 500", "/jeremistensura admin sponsor favor Player set 1000");
        has(out, "has been established.", "Sponsor Favor: 0 -> 500\nYour Sponsor bestowed ",
                "Your Sponsor's Favor has manifested as a new ability reward.", "Your Sponsor's Stigma has awakened.");
        // The lookahead counts bestow messages that are not Stigma, which must total exactly
        // three.
        assertEquals(3, out.split("Your Sponsor bestowed (?!Stigma)", -1).length - 1, out);
        assertFalse(out.contains("could not be found in the installed Tensura version"), out);
    }

    @Test
    void handsNeedEpRequestsAreRefusedWithoutSponsorOrOnBadGradeOrCooldownAndTheSealRedrawsAHand() {
        // Without RICH no offers appear at first, and the request fails for lack of a Sponsor.
        // Accepting twice reports the contract as already permanent, "legendary" is not a valid
        // difficulty, and declining and then requesting hits the request cooldown. The seal then
        // redraws a hand of three offers.
        String out = Host.run(PAID, "tick 40", "/jeremistensura sponsor offers", "/jeremistensura sponsor scenario request",
                WITCH, ACCEPT_WITCH, ACCEPT_WITCH, "/jeremistensura sponsor favor gift",
                "/jeremistensura sponsor scenario request legendary",
                "/jeremistensura sponsor scenario request historical", "/jeremistensura admin sponsor give Player",
                "/jeremistensura sponsor scenario decline", "/jeremistensura sponsor scenario request",
                "select 1", "give sponsor_severance_seal", "use", "/jeremistensura sponsor status");
        has(out, "You currently have no NPC Sponsor offers.", "You do not have an NPC Sponsor.",
                "Your NPC Sponsor contract is already permanent.", "A gift request requires 250 Favor.",
                "Choose historical, narrative, or mythical difficulty.",
                "You already have an offered or active Sponsor scenario.", "Your next Sponsor scenario request is available in",
                "The Sponsor Severance Seal erased your NPC Sponsor bond", "You have 3 Sponsor offer(s).");
    }

    @Test
    void aManifestationNeedsItsGradeRequirementsAndIsSummonedAndDismissed() {
        // The first summon fails on 1000 Favor, and the second fails on 250,000 Probability. After
        // the Probability is set to 300,000 and the counts are raised, a summon succeeds and
        // leaves 50,000/250,000; a repeat summon and a second dismiss are both refused.
        String out = Host.run(RICH, PAID, WITCH, ACCEPT_WITCH, "/jeremistensura sponsor manifest summon",
                "/jeremistensura admin sponsor favor Player set 1000", "/jeremistensura sponsor manifest summon",
                "/jeremistensura admin probability Player set 300000",
                "/jeremistensura admin sponsor count Player total set 20", "/jeremistensura admin sponsor count Player mythical set 1",
                "/jeremistensura sponsor manifest summon", "/jeremistensura sponsor manifest summon", "tick 20",
                "/jeremistensura sponsor manifest status", "/jeremistensura sponsor manifest dismiss",
                "/jeremistensura sponsor manifest dismiss");
        has(out, "A Myth-grade manifestation requires 1000 Favor.", "A Myth-grade manifestation requires 250000 Probability.",
                "has manifested beside you.", "Your Sponsor is already manifested.", "Probability 50000/250000", "Manifested: ",
                "Your Sponsor's manifestation has withdrawn.", "Your Sponsor is not manifested.");
    }

    @Test
    void operatorCommandsSetFavorCountsAndCooldownsThatSurviveARestart() throws Exception {
        Path world = Files.createTempDirectory("jeremis-sponsor");
        // The first "worldwide" runs before the paid service starts and must report that no
        // scenario could start.
        String first = Host.run(world, "/jeremistensura admin sponsor worldwide", WITCH, PAID, WITCH, ACCEPT_WITCH,
                "/jeremistensura admin sponsor favor Player add 40", "/jeremistensura admin sponsor favor Player",
                "/jeremistensura admin sponsor count Player narrative add 2", "/jeremistensura admin sponsor count Player narrative",
                "/jeremistensura admin sponsor cooldown scenario 90", "/jeremistensura admin sponsor cooldown request 5",
                "/jeremistensura admin sponsor worldwide b", "/jeremistensura admin sponsor reset Player",
                "/jeremistensura sponsor status");
        has(first, "No worldwide scenario could start.", "Player's Sponsor Favor: 40", "Player's narrative scenario count: 2",
                "NPC Sponsor scenario cooldown set to 90s", "Started a worldwide scenario.",
                "Your NPC Sponsor selection and contract data were reset by an administrator.",
                "You currently have no NPC Sponsor offers.");
        // The second run on the same world must read back the 90 s and 5 s cooldowns saved by the
        // first run; the request reset then returns to 180 s.
        String second = Host.run(world, "/jeremistensura admin sponsor cooldown scenario",
                "/jeremistensura admin sponsor cooldown request", "/jeremistensura admin sponsor cooldown request reset");
        has(second, "NPC Sponsor scenario cooldown: 90s", "NPC Sponsor request cooldown: 5s", "NPC Sponsor request cooldown reset to 180s");
    }
}
