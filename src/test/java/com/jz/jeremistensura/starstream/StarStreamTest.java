/*
 * Covers the Star Stream through console scripts, some with several joined players. One test has a
 * Dokkaebi host go live, run a channel scenario with an NPC Incarnation and stop. Another checks
 * the locks on streaming before the Paid Service and for a Dokkaebi egg, and the king's unlimited
 * watchers. A third has a Constellation watch, subscribe and spend Probability on interventions
 * for the channel's Incarnation, while being barred from teleporting. Menus are driven by numbered
 * click commands, and assertions slice the transcript between echoed commands.
 */
package com.jz.jeremistensura.starstream;

import static com.jz.jeremistensura.starstream.CosmicAwakeningTest.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class StarStreamTest {
    @Test
    void aLiveChannelHostingAScenarioForItsNpcIncarnationDrawsNpcConstellationViewersUntilItStops() {
        String out = Host.run("/jeremistensura admin StartPaidService", "race low_grade_dokkaebi", "spawn npc_incarnation",
                "/jeremistensura dokkaebi", "click 0", "click 3", "click 1", "/jeremistensura dokkaebi", "click 2", "click 7",
                "click 0", "click 0", "tick 400", "/jeremistensura dokkaebi", "click 1", "/jeremistensura dokkaebi", "click 2",
                "/jeremistensura dokkaebi", "click 0", "tick 200", "click 2");
        has(out, "Star Stream broadcast started.", "Invite NPC — ", "Incarnations - 0 players • 1 NPCs",
                "Channel scenario started: F-Grade Scenario — Kill Entities. 1 Incarnation was enrolled automatically.",
                "Channel Activity - Hosted F-Grade Scenario — Kill Entities for 1 Incarnation.", "#1 Player - 0 subscribers",
                "Star Stream broadcast stopped.");
        // Takes the first Channel Management menu printed after tick 400 and cuts it at the next
        // echoed command, so the LIVE check sees only that menu.
        int at = out.indexOf("[Menu] Channel Management", out.indexOf("> tick 400"));
        String live = out.substring(at, out.indexOf("> ", at));
        assertTrue(live.contains("Broadcast - LIVE") && !live.contains("Viewers - None"), out);
        String stopped = out.substring(out.lastIndexOf("[Menu] Channel Management"));
        assertTrue(stopped.contains("Broadcast - OFFLINE") && stopped.contains("NPC Constellation Viewers - None"), out);
    }

    @Test
    void streamingIsLockedBeforeTheServiceAndForTheEggAndTheKingHasNoWatcherLimit() {
        // The first click 6, made as a Constellation before the service starts, opens the Star
        // Streams list, which is expected to read No live channels.
        String out = Host.run("/tensura edit forceevo Player constellation", "/jeremistensura", "click 6",
                "race low_grade_dokkaebi", "/jeremistensura dokkaebi", "/jeremistensura admin StartPaidService",
                "race dokkaebi_egg", "/jeremistensura dokkaebi", "click 2", "click 6", "race dokkaebi_king",
                "/jeremistensura dokkaebi", "click 2", "click 6");
        has(out, "[Menu] Star Streams\n  0. No live channels", "Active Watchers - 0 / 0", "Active Watchers - 0 / infinite",
                "[Menu] Channel Scenario — Grade\n  0. Return", "Mythical");
        // Three split pieces mean the locked entry is printed exactly twice across the three
        // Dokkaebi menus opened.
        assertTrue(out.split("0. Streaming locked - Low-grade Dokkaebi required", -1).length == 3, out);
        assertFalse(out.contains("Star Stream broadcast started."), out);
    }

    @Test
    void aConstellationWatchesSubscribesAndIntervenesOnTheChannelsIncarnationButCannotTeleport() {
        // Carol is made a Constellation and given 140000 Probability; the later get expects 0, so
        // her interventions spent all of it.
        String out = Host.run("join Bob", "join Carol", "/jeremistensura admin StartPaidService", "race low_grade_dokkaebi",
                "/tensura edit forceevo Carol constellation", "/jeremistensura admin probability Carol add 140000",
                "as Bob ep 100000", "as Bob learn thousand_spirits_poison", "spawn villager", "/jeremistensura dokkaebi",
                "click 0", "click 3", "click 1", "as Bob /jeremistensura", "as Bob click 5", "as Bob click 7",
                "as Carol /jeremistensura", "as Carol click 6", "as Carol click 0", "as Carol click 1", "as Carol click 5",
                "as Carol click 15", "as Bob status", "as Carol click 12", "as Carol click 11", "as Bob hurt 5",
                "as Carol click 14", "as Carol click 13", "tick 81", "as Bob status", "as Bob hurt 100",
                "/jeremistensura admin probability Carol get", "as Carol /tp Carol 0 0 0", "as Carol /jeremistensura",
                "as Carol click 6", "as Carol click 0", "as Carol click 6", "as Carol status");
        has(out, "[Bob] You joined Player's Star Stream.", "Bob joined your channel.", "[Carol] [action bar] Watching Player's channel.",
                "[Carol] [action bar] Subscribed to this channel.", "[Carol]   5. Bob - 100000 EP", "MP 12500/50000",
                "A Constellation's blessing will preserve you from one fatal attack.", "hit Bob (health 15.0/20.0)",
                "A Star Stream blessing rejected the fatal attack.", "Carol has 0 Probability.", "[Carol] [action bar] You lack the required Probability.",
                "Star Stream viewers cannot use teleport or spectate commands.", "[Carol] [action bar] Returned from the Star Stream.",
                "0. Player - 1 subscribers • 0 watching");
        // Searching from tick 81 onward reads Bob's 15 of 20 health from the status after the
        // wait, not from the one printed before it; indexOf gives -1 when the line is absent,
        // which fails the check.
        assertTrue(out.indexOf("Bob (id 2): health 15.0/20.0", out.indexOf("> tick 81")) > 0, out);
        // The last status puts Carol at 0.5 64.0 0.5 with full health, so her /tp to 0 0 0 did not
        // move her.
        assertTrue(out.substring(out.lastIndexOf("> as Carol status")).contains("Carol (id 3): health 20.0/20.0 at 0.5 64.0 0.5"), out);
    }
}
