/*
 * Gives the Regression Archive's selection limit for each ability category, read from the archive
 * section of a TOML file under the config directory and loaded on first use. The category name is
 * used directly as the key, so a category added to the file still needs a matching switch case to
 * get a nonzero built-in default.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/** Regression Archive selection limits ({@code config/jeremistensura/regressor.toml}); 0 hides a category. */
public final class RegressorConfig {
    public static final String FILE_NAME = "jeremistensura/regressor.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("regressor.toml");
    private static Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private static boolean loaded;

    private RegressorConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.read(PATH, defaults(),
                "# Added by Jeremi's Tensura 0.8.58 without replacing existing Regressor settings.");
        loaded = true;
    }

    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static Path path() {
        return PATH;
    }

    public static int selectionLimit(String category) {
        if (!loaded) {
            load();
        }
        // Matching ignores case: "Unique" looks up unique with fallback 2. A null category becomes
        // the empty key, which falls to the default branch.
        String key = category == null ? "" : category.toLowerCase(Locale.ROOT);
        int fallback = switch (key) {
            case "resistance" -> 5;
            case "unique" -> 2;
            case "ultimate" -> 1;
            case "intrinsic", "common", "extra", "battlewill", "magic" -> 3;
            // Any category not listed gets 0, which the file's notes describe as hiding that
            // category.
            default -> 0;
        };
        // Limits are given the bounds 0..64.
        return ConfigMergeUtil.integer(ConfigMergeUtil.value(values, "archive", key), fallback, 0, 64);
    }

    private static String defaults() {
        return """
                # Jeremi's Tensura Regression Archive. Each value is how many abilities of that category
                # may be archived; 0 hides the category and stops it transmitting.
                [archive]
                resistance = 5
                intrinsic = 3
                common = 3
                extra = 3
                battlewill = 3
                magic = 3
                unique = 2
                ultimate = 1
                """;
    }
}
