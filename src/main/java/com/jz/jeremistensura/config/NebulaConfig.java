/*
 * Serves Nebula headquarters, portal and war settings from a TOML file under the game's config
 * directory, loaded lazily on the first read. Every accessor goes through raw, which calls load
 * when loaded is false, looks the key up in the section-keyed values map, and hands the string to
 * a ConfigMergeUtil parser along with a fallback and, for numbers, a min/max range. load replaces
 * the whole map at once, and reload clears the flag before reading the file again, so later calls
 * see edited values.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/** Nebula headquarters, war and portal settings ({@code config/jeremistensura/nebulas.toml}). */
public final class NebulaConfig {
    public static final String FILE_NAME = "jeremistensura/nebulas.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("nebulas.toml");
    /**
     * Section name to key to raw string; load replaces the map as a whole rather than editing it.
     */
    private static Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private static boolean loaded;

    private NebulaConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.read(PATH, defaults(),
                "# Added by Jeremi's Tensura 0.8.58 without replacing existing Nebula settings.");
        loaded = true;
    }

    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static Path path() {
        return PATH;
    }

    public static int headquartersRadius(int level) {
        // Out-of-range levels are pinned to 1..5 before a key and default are picked, so level 0
        // reads radius_level_1 with fallback 50 and level 9 reads radius_level_5 with fallback
        // 300.
        int clamped = Math.max(1, Math.min(5, level));
        int fallback = new int[]{50, 100, 100, 200, 300}[clamped - 1];
        // The configured radius is given the bounds 8..2000.
        return integer("headquarters", "radius_level_" + clamped, fallback, 8, 2000);
    }

    /**
     * Relocation is read as a boolean with true as the fallback, the same as the defaults text.
     */
    public static boolean allowRelocation() { return ConfigMergeUtil.bool(raw("headquarters", "allow_relocation"), true); }
    public static int nebulaPortalPrice() { return integer("portal", "price_coins", 50_000, 0, Integer.MAX_VALUE); }
    public static int minimumWarLevel() { return integer("wars", "minimum_level", 4, 1, 5); }
    public static int preparationHours() { return integer("wars", "preparation_hours", 24, 0, 720); }

    private static String raw(String section, String key) {
        if (!loaded) {
            load();
        }
        return ConfigMergeUtil.value(values, section, key);
    }

    private static int integer(String section, String key, int fallback, int min, int max) {
        return ConfigMergeUtil.integer(raw(section, key), fallback, min, max);
    }

    private static String defaults() {
        return """
                # Jeremi's Tensura Nebula settings.
                [headquarters]
                radius_level_1 = 50
                radius_level_2 = 100
                radius_level_3 = 100
                radius_level_4 = 200
                radius_level_5 = 300
                allow_relocation = true

                [portal]
                price_coins = 50000

                [wars]
                minimum_level = 4
                preparation_hours = 24
                """;
    }
}
