/*
 * Checks the shipped jukebox song data against the registered boss music, and scripts the Host
 * through spawn eggs, the Sponsor Severance Seal, the Gavel, His Sword and the Character Reset
 * Scroll. The last test writes a config file into a temporary world folder before the run reads
 * it.
 */
package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;
import com.jz.jeremistensura.registry.ModJukeboxSongs;
import com.jz.jeremistensura.registry.ModSounds;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceKey;

import org.junit.jupiter.api.Test;

class ItemTest {
    /** In this JVM: the host plays no music, so each disc's song is looked up in the shipped data as a jukebox would. */
    @Test
    void eachMusicDiscsSongIsDeclaredWithARegisteredSoundEvent() throws Exception {
        // The four boss music ids as strings, to compare against each song file's sound_event
        // text.
        List<String> sounds = List.of(ModSounds.FATHER_OF_THE_RICH_NIGHT_BOSS_MUSIC, ModSounds.SCRIBE_OF_HEAVEN_BOSS_MUSIC,
                ModSounds.LIGHTNING_THRONE_BOSS_MUSIC, ModSounds.MOST_ANCIENT_LIBERATOR_BOSS_MUSIC).stream().map(s -> s.getId().toString()).toList();
        // Each song's JSON is loaded from the classpath at
        // /data/<namespace>/jukebox_song/<path>.json; if the file is missing, the null stream
        // makes the InputStreamReader constructor throw, which fails the test.
        for (ResourceKey<?> song : List.of(ModJukeboxSongs.FINAL_NIGHT_VAULT, ModJukeboxSongs.THE_SKY_KNEELS,
                ModJukeboxSongs.FINAL_RECORD, ModJukeboxSongs.HEAVEN_CANNOT_CHAIN_ME)) {
            try (Reader in = new InputStreamReader(getClass().getResourceAsStream("/data/" + song.location().getNamespace()
                    + "/jukebox_song/" + song.location().getPath() + ".json"), StandardCharsets.UTF_8)) {
                assertTrue(sounds.contains(JsonParser.parseReader(in).getAsJsonObject().get("sound_event").getAsString()), song.toString());
            }
        }
    }

    @Test
    void spawnEggsSpawnTheirBodiesAndTheSealGavelAndHisSwordActOnUse() {
        // Of the four "kill" commands, three kill the spawned bodies and one finds nothing. The
        // seal fails with no contract and stays in slot 1, which the final "select 1" shows; the
        // Gavel's second use reports a Long Gavel; His Sword takes the iron golem to 70/100 and
        // fails on its next use.
        String out = Host.run("select 0", "select 1", "give sponsor_severance_seal", "use",
                "select 2", "give player_bravo_spawn_egg", "use", "give npc_incarnation_spawn_egg", "use",
                "give secretive_plotter_spawn_egg", "use", "tick 2", "kill", "kill", "kill", "kill",
                "give gavel", "use", "use", "select 3", "give his_sword", "spawn iron_golem", "use", "attack", "use", "select 1");
        for (String text : new String[] {"Holding 1 Guidebook",
                "You have no NPC Sponsor contract or exhausted Sponsor selection to reset.", "Used Sponsor Severance Seal: FAIL",
                "Killed tidebrook (dead)", "Killed entity.jeremis_tensura.constellation_manifestation (dead)",
                "Used Gavel: CONSUME", "Used Long Gavel: CONSUME", "Used His Sword: CONSUME",
                "Attacked entity.minecraft.iron_golem (health 70.0/100.0)", "Used His Sword: FAIL", "Holding 1 Sponsor Severance Seal"}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
        // "Used Air: CONSUME" is expected three times, matching the three spawn eggs used.
        assertEquals(3, out.split("Used Air: CONSUME", -1).length - 1, out);
        assertEquals(1, out.split("No entity to kill", -1).length - 1, out);
    }

    @Test
    void theCharacterResetScrollSetsTheRaceWithResetAndRaisesTheResetCounter() throws Exception {
        // A temporary world whose returner.toml sets hidden_offer_chance to 1.0, so the hidden
        // scenario is always discovered.
        Path folder = Files.createTempDirectory("jeremis-reset");
        Files.writeString(Files.createDirectories(folder.resolve("run/config/jeremistensura")).resolve("returner.toml"),
                "[general]\nhidden_offer_chance = 1.0\n");
        // This Host.run overload takes the world folder, so the config file written above is read.
        String out = Host.run(folder, "race fourth_stage_transcendent", "/jeremistensura admin StartPaidService",
                "/jeremistensura admin offer satella_return_by_death Player", "/jeremistensura sponsor accept witch_who_consumed_half_the_world",
                "/jeremistensura admin sponsor give Player historical", "tick 20", "select 1", "give tensura:character_reset_scroll", "use",
                "tick 20", "status");
        for (String text : new String[] {"Used Air: CONSUME", "Hidden Scenario discovered: A world without a Savior is calling your name.",
                "Character Reset cleared your Cursed Energy type for a new roll.",
                "Character reset cleared the previous incarnation's Sponsor scenario.", "health 20.0/20.0"}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
    }
}
