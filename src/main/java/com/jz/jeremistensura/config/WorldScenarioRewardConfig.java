/*
 * Maps World Scenario grade names to EP reward pools read from a config file. load creates or
 * merges the file as the other config classes do. parse keeps only key-value pairs from the top of
 * the file or the [rewards] section, in a flat map. rewardPool normalizes a grade label, looks up
 * its <grade>_ep key and falls back to a built-in pool per grade.
 */
package com.jz.jeremistensura.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

public final class WorldScenarioRewardConfig {
    public static final String FILE_NAME = "jeremistensura/world_scenario_rewards.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("world_scenario_rewards.toml");
    /**
     * Flat map from lowercased key to raw value; lines in sections other than rewards are dropped
     * during parse.
     */
    private static final Map<String, String> VALUES = new LinkedHashMap<>();
    private static boolean loaded;

    private WorldScenarioRewardConfig() {}

    public static synchronized void load() {
        try {
            Files.createDirectories(PATH.getParent());
            if (!Files.isRegularFile(PATH)) Files.writeString(PATH, defaults(), StandardCharsets.UTF_8);
            else ConfigMergeUtil.mergeMissingDefaults(
                    PATH,
                    defaults(),
                    "# Added by Jeremi's Tensura 0.8.55 without replacing configured World Scenario rewards."
            );
            parse(Files.readAllLines(PATH, StandardCharsets.UTF_8));
        } catch (IOException ignored) { parse(List.of()); }
        loaded = true;
    }
    public static synchronized void reload() { loaded = false; load(); }
    public static Path path() { return PATH; }

    public static double rewardPool(String rawGrade) {
        ensure();
        String grade = normalize(rawGrade);
        // Built-in pools used when the key is missing or unparsable; e and d share 75 000, and any
        // unrecognised grade gets 0.
        double fallback = switch (grade) {
            case "f" -> 25_000D;
            case "e", "d" -> 75_000D;
            case "c" -> 150_000D;
            case "b" -> 300_000D;
            case "a" -> 600_000D;
            case "s" -> 1_000_000D;
            case "historical" -> 2_000_000D;
            case "narrative" -> 5_000_000D;
            case "mythical" -> 10_000_000D;
            default -> 0D;
        };
        try {
            // Underscores and quotes are stripped before parsing, so "1_500_000" reads as 1500000.
            // Results are clamped to 0..1e15, while NaN or infinity returns the fallback.
            double value = Double.parseDouble(VALUES.getOrDefault(grade + "_ep", Double.toString(fallback))
                    .replace("_", "").replace("\"", "").replace("'", ""));
            return Double.isFinite(value) ? Math.max(0D, Math.min(1e15D, value)) : fallback;
        } catch (NumberFormatException ignored) { return fallback; }
    }

    private static void ensure() { if (!loaded) load(); }
    private static String normalize(String raw) {
        // A null grade becomes empty, so the lookup key is _ep and the fallback is 0.
        if (raw == null) return "";
        // Lowercases, removes -grade and " scenario", turns remaining hyphens into underscores,
        // then trims. "A-Grade" becomes a and "Mythical Scenario" becomes mythical.
        String value = raw.toLowerCase(Locale.ROOT).replace("-grade", "").replace(" scenario", "").replace('-', '_').trim();
        if (value.equals("history")) return "historical";
        if (value.equals("myth")) return "mythical";
        return value;
    }
    private static void parse(List<String> lines) {
        VALUES.clear(); String section = "";
        for (String original : lines) {
            String line = original; int comment = line.indexOf('#'); if (comment >= 0) line = line.substring(0, comment); line = line.trim(); if (line.isEmpty()) continue;
            if (line.startsWith("[") && line.endsWith("]")) { section = line.substring(1, line.length()-1).trim().toLowerCase(Locale.ROOT); continue; }
            // Keeps keys that appear before any header (section still empty) or under [rewards];
            // lines in any other section are skipped.
            if (!section.isEmpty() && !section.equals("rewards")) continue;
            int equals = line.indexOf('='); if (equals <= 0) continue;
            VALUES.put(line.substring(0,equals).trim().toLowerCase(Locale.ROOT), line.substring(equals+1).trim());
        }
    }
    /**
     * Default pools written for a new file; each value equals the matching fallback in rewardPool.
     */
    private static String defaults() { return """
# EP reward pools for global World Scenarios. The pool is divided among survivors.
# Probability rewards remain one tenth of the configured EP pool.
[rewards]
f_ep = 25000
e_ep = 75000
d_ep = 75000
c_ep = 150000
b_ep = 300000
a_ep = 600000
s_ep = 1000000
historical_ep = 2000000
narrative_ep = 5000000
mythical_ep = 10000000
"""; }
}
