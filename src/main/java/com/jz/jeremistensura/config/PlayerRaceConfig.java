/*
 * Supplies how much one stat point of the Player race adds, with one accessor per stat, all read
 * from the stats section of a TOML file under the config directory. Each accessor calls perPoint
 * with its key and built-in default; perPoint loads the file on first use and parses the value as
 * a decimal. reload clears the loaded flag and reads the file again, so later calls see edited
 * values.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/** Per-point stat gains of the Player race ({@code config/jeremistensura/player_race.toml}). */
public final class PlayerRaceConfig {
    public static final String FILE_NAME = "jeremistensura/player_race.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("player_race.toml");
    private static Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private static boolean loaded;

    private PlayerRaceConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.read(PATH, defaults(),
                "# Added by Jeremi's Tensura 0.8.58 without replacing existing Player race settings.");
        loaded = true;
    }

    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static Path path() {
        return PATH;
    }

    /**
     * Each fallback here equals the value written in defaults(), so a missing key gives the same
     * gain as a freshly written file; for example hp_per_point falls back to 25.0.
     */
    public static double hpPerPoint() { return perPoint("hp_per_point", 25.0D); }
    public static double shpPerPoint() { return perPoint("shp_per_point", 150.0D); }
    public static double attackDamagePerPoint() { return perPoint("attack_damage_per_point", 0.5D); }
    public static double attackSpeedPerPoint() { return perPoint("attack_speed_per_point", 0.1D); }
    public static double knockbackResistancePerPoint() { return perPoint("knockback_resistance_per_point", 0.02D); }
    public static double jumpStrengthPerPoint() { return perPoint("jump_strength_per_point", 0.01D); }
    public static double movementSpeedPerPoint() { return perPoint("movement_speed_per_point", 0.001D); }
    public static double sprintSpeedPercentPerPoint() { return perPoint("sprint_speed_percent_per_point", 1.0D); }

    /**
     * Only the stats section is consulted, so every key passed in must live there.
     */
    private static double perPoint(String key, double fallback) {
        if (!loaded) {
            load();
        }
        // All stats get the same bounds, 0 to 1.0E6, together with their own fallback.
        return ConfigMergeUtil.decimal(ConfigMergeUtil.value(values, "stats", key), fallback, 0.0D, 1.0E6D);
    }

    private static String defaults() {
        return """
                # Jeremi's Tensura Player race: what one stat point gives.
                [stats]
                hp_per_point = 25.0
                shp_per_point = 150.0
                attack_damage_per_point = 0.5
                attack_speed_per_point = 0.1
                # Level 50 cancels knockback.
                knockback_resistance_per_point = 0.02
                jump_strength_per_point = 0.01
                movement_speed_per_point = 0.001
                # A percent of base sprint speed.
                sprint_speed_percent_per_point = 1.0
                """;
    }
}
