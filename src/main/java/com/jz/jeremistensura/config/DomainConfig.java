/*
 * Exposes Domain and Domain Clash settings as typed getters over a TOML file that ConfigMergeUtil
 * merges with the defaults text. The first getter call loads the file, and reload replaces the
 * stored values. Each getter names its section, key and fallback, and numeric getters also name a
 * lower and upper bound, which ConfigMergeUtil applies when it reads the raw string.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/** Domain progression and Domain Clash settings ({@code config/jeremis_tensura-domains.toml}). */
public final class DomainConfig {
    public static final String FILE_NAME = "jeremis_tensura-domains.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    /**
     * Maps each section name to its keys and their raw string values, as read from the merged
     * file.
     */
    private static Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private static boolean loaded;

    private DomainConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.read(PATH, defaults(),
                "# Added by Jeremi's Tensura 0.8.58 without replacing existing Domain settings.");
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
     * The EP bound reaches 1.0E15, so the value is read as a double rather than an int.
     */
    public static double emptyDomainEp() { return decimal("domains", "empty_domain_ep", 250_000.0D, 0.0D, 1.0E15D); }
    public static boolean assignOnFirstReincarnation() { return bool("domains", "assign_on_first_reincarnation", true); }
    public static boolean allowCharacterResetReroll() { return bool("domains", "allow_character_reset_reroll", true); }
    public static int neutralWeight() { return integer("domains", "neutral_weight", 25, 0, 1000); }
    /**
     * The cooldown may be 0 while the duration floors at 1 second. In the clash section,
     * window_seconds may likewise be 0 while contest_seconds floors at 1.
     */
    public static int baseCooldownSeconds() { return integer("domains", "base_cooldown_seconds", 180, 0, 86_400); }
    public static int baseDurationSeconds() { return integer("domains", "base_duration_seconds", 30, 1, 3600); }
    public static int clashWindowSeconds() { return integer("clash", "window_seconds", 3, 0, 60); }
    public static int clashContestSeconds() { return integer("clash", "contest_seconds", 5, 1, 120); }
    /**
     * Measured in ticks, unlike the other clash timings, and bounded from 0 to 200.
     */
    public static int clashValidHitDelayTicks() { return integer("clash", "valid_hit_delay_ticks", 10, 0, 200); }
    public static boolean suddenDeath() { return bool("clash", "sudden_death", true); }
    public static boolean tieCausesCollapse() { return bool("clash", "tie_causes_collapse", false); }
    public static boolean barrierBreaking() { return bool("clash", "barrier_breaking", true); }
    public static boolean skillsDisabled() { return bool("clash", "skills_disabled", true); }

    /**
     * Triggers the load on first use, so every getter works without an explicit load call.
     */
    private static String raw(String section, String key) {
        if (!loaded) {
            load();
        }
        return ConfigMergeUtil.value(values, section, key);
    }

    private static boolean bool(String section, String key, boolean fallback) {
        return ConfigMergeUtil.bool(raw(section, key), fallback);
    }

    private static int integer(String section, String key, int fallback, int min, int max) {
        return ConfigMergeUtil.integer(raw(section, key), fallback, min, max);
    }

    private static double decimal(String section, String key, double fallback, double min, double max) {
        return ConfigMergeUtil.decimal(raw(section, key), fallback, min, max);
    }

    /**
     * Supplies the sections and keys that ConfigMergeUtil merges into the file. Each value here
     * matches the fallback its getter passes, so a missing key and a freshly written file give the
     * same setting.
     */
    private static String defaults() {
        return """
                # Jeremi's Tensura Domain settings.
                [domains]
                empty_domain_ep = 250000.0
                assign_on_first_reincarnation = true
                allow_character_reset_reroll = true
                # Weight of NEUTRAL in the Cursed Energy roll; every other type weighs 15.
                neutral_weight = 25
                # Fallbacks for Domain types without their own cooldown and duration.
                base_cooldown_seconds = 180
                base_duration_seconds = 30

                [clash]
                window_seconds = 3
                contest_seconds = 5
                valid_hit_delay_ticks = 10
                # A tied clash enters sudden death when sudden_death is true or tie_causes_collapse is false.
                sudden_death = true
                tie_causes_collapse = false
                barrier_breaking = true
                skills_disabled = true
                """;
    }
}
