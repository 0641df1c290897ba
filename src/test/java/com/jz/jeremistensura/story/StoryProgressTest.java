/*
 * Checks that stories progress from kills, damage taken and a scenario result, and that story
 * definitions load at start and survive /reload.
 */
package com.jz.jeremistensura.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class StoryProgressTest {
    @Test
    void killsDamageTakenAndAScenarioResultAdvanceAndCompleteStories() {
        // First Hunt starts one kill short at 24, so a single counted kill completes it.
        String out = Host.run("/jeremistensura admin startpaidservice",
                "/jeremistensura admin story setprogress Player jeremis_tensura:first_hunt kill_entities 24",
                "spawn armor_stand", "attack", "kill", "spawn villager", "attack", "kill",
                "spawn villager", "hurt 4", "hurt 6",
                "/jeremistensura admin scenario training electrification start", "tp 4 64 4", "hurt 20");
        String dummy = out.substring(out.indexOf("> spawn armor_stand"), out.indexOf("> spawn villager"));
        // Killing the armor stand does not complete it, so that kill was not counted.
        assertFalse(dummy.contains("STORY ACQUIRED"), out);
        assertTrue(out.contains("> kill\n[action bar] Proof of Value: 2 kill(s) • 75 Coins banked\n"
                + "[title] STORY ACQUIRED\n[subtitle] First Hunt\n"), out);
        // Battle Scarred is acquired on the second hit, hurt 6, not on hurt 4.
        assertTrue(out.contains("> hurt 6\n[title] STORY ACQUIRED\n[subtitle] Battle Scarred\n"), out);
        assertTrue(out.contains("Your actions have become the Story “Beaten by a dwarf.”"), out);
    }

    @Test
    void definitionsLoadAtTheStartAndStayLoadedAfterReload() {
        String out = Host.run("/jeremistensura admin story complete Player jeremis_tensura:first_hunt", "/reload",
                "/jeremistensura admin story complete Player jeremis_tensura:shield_of_others",
                "/jeremistensura admin story complete Player jeremis_tensura:no_such_story");
        // The first completion prints before /reload and the later commands run after it, so the
        // definitions are still known.
        assertTrue(out.contains("Completed First Hunt for Player.\n> /reload\nReloading!\n"), out);
        assertTrue(out.contains("Completed Shield of Others for Player."), out);
        // An id with no definition is still refused after the reload.
        assertTrue(out.contains("no_such_story\nUnknown story."), out);
    }
}
