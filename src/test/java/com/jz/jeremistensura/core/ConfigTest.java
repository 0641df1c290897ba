/*
 * Drives the console host against real config files. Defaults are written on first start, and hand
 * edits survive a restart with missing keys appended. Disabled features refuse their actions,
 * custom scenarios persist to the hosting config, and a live config reload changes the shop and
 * the whitelist.
 */
package com.jz.jeremistensura.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ConfigTest {
    /**
     * Files the first start must create, relative to run/config. FILES[0] is the feature-switch
     * file edited below.
     */
    private static final String[] FILES = {"jeremistensura/features.toml", "jeremis_tensura-hosting.toml",
            "jeremis_tensura-domains.toml", "jeremistensura/nebulas.toml", "jeremistensura/one_for_all.toml",
            "jeremistensura/player_race.toml", "jeremistensura/regressor.toml", "jeremistensura/returner.toml",
            "constellation_item_whitelist.toml"};

    @Test
    void defaultsAreWrittenThenMergedAndDisabledSkillsAreBlocked() throws IOException {
        Path folder = Files.createTempDirectory("jeremis-config");
        // The first run, with every feature on, creates the default files.
        Host.run(folder, "ep 10000000", "learn reader", "learn heavenly_acceleration", "tick 5", "toggle heavenly_acceleration");
        Path config = folder.resolve("run/config");
        for (String file : FILES) {
            assertTrue(Files.isRegularFile(config.resolve(file)), file);
        }
        Path features = config.resolve(FILES[0]);
        // Four switches are turned off and the dokkaebi_bag line is deleted. The scenarios line is
        // matched together with the following npc_sponsors key so only that occurrence changes.
        String edited = Files.readString(features).replace("reader = true", "reader = false")
                .replace("collector = true", "collector = false").replace("regressor = true", "regressor = false")
                .replace("heavenly_acceleration = true", "heavenly_acceleration = false").replace("dokkaebi_bag = true\n", "")
                .replace("scenarios = true\nnpc_sponsors", "scenarios = false\nnpc_sponsors");
        Files.writeString(features, edited);
        String out = Host.run(folder, "tick 60", "status", "press reader", "toggle heavenly_acceleration", "learn collector",
                "/jeremistensura obtain reader", "/jeremistensura scenario catalog", "/jeremistensura admin StartPaidService",
                "/jeremistensura admin offer oldest_dream_regressor Player", "/jeremistensura contract accept");
        String merged = Files.readString(features);
        // The edited value stays, and the deleted key is appended at the end under [systems] with
        // its default, instead of the file being rewritten.
        assertTrue(merged.contains("reader = false") && merged.endsWith("# Added by Jeremi's Tensura 0.8.58 without "
                + "replacing existing feature switches.\n[systems]\ndokkaebi_bag = true\n"), merged);
        // Each disabled skill either does nothing when used or cannot be learned, and status shows
        // no speed effect.
        assertTrue(out.contains("> press reader\n[Host] Nothing happened on press."), out);
        assertTrue(out.contains("> toggle heavenly_acceleration\n[Host] Nothing happened on toggle."), out);
        assertTrue(out.contains("> status\n") && !out.contains("effect.minecraft.speed"), out);
        assertTrue(out.contains("Could not learn Collector."), out);
        assertTrue(out.contains("[Complete] Possess Reader"), out);
        assertTrue(out.contains("Scenarios are disabled in config/jeremistensura/features.toml."), out);
        assertTrue(out.contains("The contract failed to bind Regressor."), out);
    }

    @Test
    void customScenarioIsSavedToTheHostingConfigAndStartsAfterARestart() throws IOException {
        Path folder = Files.createTempDirectory("jeremis-hosting");
        // One valid custom scenario, then three bad ones: an unknown grade letter, a non-number
        // for minutes, and too few arguments.
        String out = Host.run(folder, "/jeremistensura admin StartPaidService",
                "/jeremistensura admin scenario custom c \"trial_run\" \"Trial Run\" exploration 100 10 5 \"say done\" 0",
                "/jeremistensura admin scenario custom z \"bad\" \"Bad\" exploration 100 10 5 0",
                "/jeremistensura admin scenario custom c \"bad\" \"Bad\" exploration 100 ten 5 0",
                "/jeremistensura admin scenario custom c \"bad\"");
        assertTrue(out.contains("Saved custom scenario 'trial_run' (C-Grade Scenario, Exploration) to [custom.trial_run]."), out);
        assertTrue(out.contains("z \"bad\" \"Bad\" exploration 100 10 5 0\nUnknown grade, name or type."), out);
        assertTrue(out.contains("Minutes and Favor values must be whole numbers."), out);
        assertTrue(out.contains("custom c \"bad\"\nUsage: <grade>"), out);
        // A second host run on the same folder starts the saved scenario, which proves it was
        // written to disk; "bad" was never saved.
        out = Host.run(folder, "/jeremistensura admin scenario Player start c trial_run", "/jeremistensura admin scenario Player start c bad");
        assertTrue(out.contains("Scenario started: Trial Run • 10m"), out);
        assertTrue(out.contains("No scenario matches 'bad'."), out);
    }

    @Test
    void aConfigReloadAppliesTheEditedShopItemsAndWhitelist() throws IOException {
        Path folder = Files.createTempDirectory("jeremis-reload");
        Path items = folder.resolve("run/config/jeremis_tensura-shop-items.toml");
        Path whitelist = folder.resolve("run/config/constellation_item_whitelist.toml");
        // A session keeps one host alive, so the reload happens without a restart.
        try (Host.Session host = Host.session(folder)) {
            host.send("/tensura edit forceevo Player constellation");
            host.send("/jeremistensura shop");
            assertTrue(host.send("click 1").contains(". Diamond - 1,000 Coins"));
            // Diamond is blocked both in the shop items file and in the constellation whitelist.
            Files.writeString(items, Files.readString(items).replace("blocked_items = [", "blocked_items = [\"minecraft:diamond\", "));
            Files.writeString(whitelist, Files.readString(whitelist).replace("blocked_items = []", "blocked_items = [\"minecraft:diamond\"]"));
            host.send("/jeremistensura admin config reload");
            String reloaded = host.send("click 1");
            assertFalse(reloaded.contains(". Diamond - "), reloaded);
            host.send("select 1");
            host.send("give diamond");
            // After the reload, a held diamond can no longer be listed for sale.
            String sell = host.send("/jeremistensura shop player sell coins 50");
            assertTrue(sell.contains("That item cannot be listed."), sell);
        }
    }
}
