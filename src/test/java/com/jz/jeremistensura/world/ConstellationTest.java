/*
 * Scripts one player through the Constellation and Sponsor commands and checks their output: NPC
 * bestowal gated by grade, status and rule toggles, the unseen Oldest Dream as a Sponsor, and a
 * Constellation boss's skills.
 */
package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

/** One player only: the incarnation-side paths (choose, quest, project, observe, manifest) are refused for lack of a second player. */
class ConstellationTest {
    /**
     * Bestows the Rulebook on the first NPC Incarnation entity; the test runs it three times, and
     * the output must show a refusal, a success and a failure.
     */
    private static final String NPC = "/jeremistensura constellation incarnation npc bestow_unique"
            + " @e[limit=1,type=jeremis_tensura:npc_incarnation] jeremis_tensura:rulebook";

    /**
     * Checks plain containment, so the order of the texts does not matter here.
     */
    private static void has(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
    }

    @Test
    void aPlayerConstellationShowsItsStatusTogglesItsRulesAndBestowsOnlyFromNarrative() {
        // The first NPC call comes right after the forced evolution and must be refused for grade;
        // after the race change the second call bestows, and the third reports that the ability
        // could not be bestowed.
        String out = Host.run("select 1", "give player_bravo_spawn_egg", "use", "learn rulebook",
                "/tensura edit forceevo Player constellation", NPC, "race sixth_stage_transcendent", NPC, NPC,
                "/jeremistensura constellation status", "/jeremistensura constellation pvp true",
                "/jeremistensura constellation title none", "/jeremistensura constellation title Foo",
                "/jeremistensura constellation choose Player", "/jeremistensura constellation quest Player",
                "/jeremistensura constellation project Player", "/jeremistensura constellation manifest Player",
                "/jeremistensura constellation observe Player", "/jeremistensura constellation return",
                "/jeremistensura incarnation Player contract end", "/jeremistensura admin constellation remove Player");
        has(out, "Only Narrative or Myth Constellations can bestow on NPC Incarnations.", "Bestowed jeremis_tensura:rulebook on ",
                "That ability could not be bestowed.", "Grade: Narrative-grade", "Incarnations: 0 / 3",
                "Same-Constellation PvP is now ON.", "Displayed title: none", "You have not unlocked that title.",
                "You are not projecting or observing.", "Player is not bound to you by a permanent contract.",
                "That player has no permanent Constellation contract.");
        // choose, quest, project, manifest and observe each name Player, who is not an
        // Incarnation, so the same refusal must appear exactly five times.
        assertEquals(5, out.split("That player is not your Incarnation.", -1).length - 1, out);
    }

    @Test
    void anIncarnationSeesItsPlayerSponsorCannotSummonTheUnseenOneAndSeversWithTheSeal() {
        // The first summon runs before any contract exists and the second runs after the Oldest
        // Dream offer is accepted, so the player-sponsor refusal must appear once and the
        // unseen-Sponsor refusal must follow.
        String out = Host.run("/jeremistensura sponsor summon", "/jeremistensura admin StartPaidService",
                "/jeremistensura admin offer oldest_dream_regressor Player", "/jeremistensura contract accept",
                "/jeremistensura sponsor status", "/jeremistensura sponsor summon",
                "select 1", "give sponsor_severance_seal", "use", "/jeremistensura sponsor status");
        has(out, "Sponsor: The unseen Oldest Dream", "Granted abilities: Regressor",
                "The unseen Oldest Dream cannot be physically summoned.",
                "The Sponsor Severance Seal ended your permanent contract with the unseen Oldest Dream",
                "All abilities bestowed through that contract were revoked.", "You currently have no NPC Sponsor offers.");
        assertEquals(1, out.split("You do not have a player Constellation Sponsor to summon.", -1).length - 1, out);
    }

    @Test
    void aConstellationBossLearnsItsSponsorAbility() {
        // Spawns a Constellation manifestation from a boss egg, sets its CC to 150 through the
        // reader command, then reads its wiki entry to check the Sponsor skills it has learned.
        String out = Host.run("select 1", "give queen_of_the_darkest_spring_spawn_egg", "use", "learn reader",
                "/jeremistensura reader cc Player set @e[type=jeremis_tensura:constellation_manifestation,limit=1] 150",
                "sneak on", "press reader");
        has(out, "[Character Wiki] entity.jeremis_tensura.constellation_manifestation (CC 150)", "Skills: Spiritual Attack Nullification, Curse");
    }
}
