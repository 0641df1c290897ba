/*
 * Loads Star Stream tuning values from a TOML-like file under the game config directory and serves
 * them through static getters. load writes the built-in defaults when the file is missing;
 * otherwise it passes the file and the defaults to ConfigMergeUtil. It then parses every line into
 * a section-to-key-to-value map. Each getter triggers load through ensure on first use, reads the
 * raw string by section and key, and converts it with one of the clamping helpers. It falls back
 * to the hard-coded default when the key is absent or unparsable. reload forces a fresh read of
 * the file.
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

public final class StarStreamConfig {
    /**
     * Same location as PATH, written relative to the config directory; PATH itself is resolved
     * once when the class initialises.
     */
    public static final String FILE_NAME = "jeremistensura/star_stream.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get()
            .resolve("jeremistensura")
            .resolve("star_stream.toml");

    /**
     * Maps each section name to its key-to-raw-value map, with section and key names lowercased;
     * shared by every getter and rebuilt in full by parse.
     */
    private static final Map<String, Map<String, String>> VALUES = new LinkedHashMap<>();
    /**
     * Lets ensure load lazily on the first getter call instead of requiring an explicit load.
     */
    private static boolean loaded;

    private StarStreamConfig() {
    }

    public static synchronized void load() {
        try {
            Files.createDirectories(PATH.getParent());
            // A missing file is created with the full default text; an existing one is handed to
            // ConfigMergeUtil together with the defaults and a marker comment line.
            if (!Files.isRegularFile(PATH)) {
                Files.writeString(PATH, defaults(), StandardCharsets.UTF_8);
            } else {
                ConfigMergeUtil.mergeMissingDefaults(
                        PATH,
                        defaults(),
                        "# Added by Jeremi's Tensura 0.8.58 without replacing custom Star Stream settings."
                );
            }

            parse(Files.readAllLines(PATH, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Any I/O failure while creating, merging or reading leaves only an empty root
            // section, so every getter returns its built-in default.
            parse(List.of());
        }
        // Set even after a failure, so getters do not retry on every call; only reload rereads the
        // file.
        loaded = true;
    }

    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static Path path() {
        return PATH;
    }

    public static double watcherRadius() {
        // Floored at 30, so a configured 10 still yields 30 while 45 yields 45; invitationRadius
        // has no such floor.
        return Math.max(30.0D, positive("channel", "watcher_radius", 30.0D));
    }

    public static double invitationRadius() {
        return positive("channel", "invitation_radius", 30.0D);
    }

    public static int informalDokkaebiShare() {
        // Rounded and clamped to 0..100: 59.6 gives 60, 150 gives 100, -5 gives 0.
        return percent("contracts", "informal_dokkaebi_share_percent", 60);
    }

    public static double earlyShopMultiplier() {
        // Never below 1.0, so a configured 0.5 becomes 1.0.
        return Math.max(1.0D, decimal("contracts", "early_shop_price_multiplier", 3.0D));
    }

    public static long namedMessageCoins() {
        return whole("messages", "named_message_coins", 100L);
    }

    public static long anonymousMessageCoins() {
        return whole("messages", "anonymous_message_coins", 250L);
    }

    public static double randomSkillCooldownEp() {
        return fraction("interventions", "random_skill_cooldown_ep_fraction", 0.25D);
    }

    public static double presetSkillCooldownEp() {
        return fraction("interventions", "preset_skill_cooldown_ep_fraction", 0.50D);
    }

    public static double selectedSkillCooldownEp() {
        return fraction("interventions", "selected_skill_cooldown_ep_fraction", 1.0D);
    }

    public static int interventionCooldownSeconds() {
        // Capped at one day (86 400 s) before the int cast; whole already floors at 0, so the
        // result stays within 0..86400.
        return (int) Math.min(86_400L, whole("interventions", "skill_cooldown_seconds", 100L));
    }

    public static double fatalBlessingEp() {
        return fraction("interventions", "fatal_blessing_ep_fraction", 0.10D);
    }

    public static double restoreMpEp() {
        return fraction("interventions", "restore_mp_ep_fraction", 0.30D);
    }

    public static double restoreHealthEp() {
        return fraction("interventions", "restore_health_ep_fraction", 0.40D);
    }

    public static double restrictionEp() {
        return fraction("interventions", "restriction_ep_fraction", 0.50D);
    }

    public static double permanentItemBuyMultiplier() {
        return positive("items", "permanent_buy_price_multiplier", 5.0D);
    }

    public static double loanItemSellMultiplier() {
        return positive("items", "loan_sell_price_multiplier", 3.0D);
    }

    public static int skillLoanSeconds() {
        return (int) Math.min(86_400L, whole("items", "skill_loan_seconds", 90L));
    }

    public static int itemLoanSeconds() {
        return (int) Math.min(86_400L, whole("items", "item_loan_seconds", 120L));
    }

    public static double upgradeCoinMultiplier() {
        return positive("scenarios", "upgrade_coin_multiplier", 4.0D);
    }

    public static double upgradeProbabilityMultiplier() {
        return positive("scenarios", "upgrade_probability_multiplier", 5.0D);
    }

    public static double downgradeCoinMultiplier() {
        return positive("scenarios", "downgrade_coin_multiplier", 2.0D);
    }

    public static double downgradeProbabilityMultiplier() {
        return positive("scenarios", "downgrade_probability_multiplier", 2.0D);
    }

    public static double descentBaseEpFraction() {
        return fraction("descent", "base_ep_fraction", 0.10D);
    }

    public static double descentMinimumEpFraction() {
        return fraction("descent", "minimum_ep_fraction", 0.02D);
    }

    public static double descentMinimumEp() {
        return positive("descent", "minimum_ep", 250_000.0D);
    }

    public static double descentMinimumDifficultyFactor() {
        return fraction("descent", "minimum_difficulty_factor", 0.25D);
    }

    public static int descentSkillCooldownSeconds() {
        return (int) Math.min(86_400L, whole("descent", "skill_cooldown_seconds", 1_200L));
    }

    /**
     * Called by raw before every lookup, so getters work without an explicit load call.
     */
    private static void ensure() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Rebuilds VALUES from scratch; keys before any header go into the root section. Every '#'
     * starts a comment wherever it appears, including inside a value.
     */
    private static void parse(List<String> lines) {
        VALUES.clear();
        String section = "root";
        VALUES.put(section, new LinkedHashMap<>());

        for (String raw : lines) {
            String line = raw;
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            // Header names are trimmed and lowercased, so [ Channel ] maps to channel; repeating a
            // header reuses the existing map, merging both blocks.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                VALUES.computeIfAbsent(section, ignored -> new LinkedHashMap<>());
                continue;
            }

            int equals = line.indexOf('=');
            // Lines without '=' or beginning with '=' (empty key) are ignored; a repeated key
            // overwrites the earlier value.
            if (equals <= 0) {
                continue;
            }
            // Only the key is lowercased; the value keeps its case and any quotes, which decimal
            // strips later.
            VALUES.computeIfAbsent(section, ignored -> new LinkedHashMap<>())
                    .put(line.substring(0, equals).trim().toLowerCase(Locale.ROOT), line.substring(equals + 1).trim());
        }
    }

    /**
     * Section and key are lowercased to match parse; a missing section or key yields the fallback
     * string.
     */
    private static String raw(String section, String key, String fallback) {
        ensure();
        return VALUES.getOrDefault(section.toLowerCase(Locale.ROOT), Map.of())
                .getOrDefault(key.toLowerCase(Locale.ROOT), fallback);
    }

    /**
     * A missing key produces Double.toString(fallback), which parses back to the fallback.
     * Underscores and both quote kinds are removed anywhere in the text, so "1_200" reads as 1200.
     * NaN, infinity or unparsable text return the fallback.
     */
    private static double decimal(String section, String key, double fallback) {
        try {
            String value = raw(section, key, Double.toString(fallback))
                    .replace("_", "")
                    .replace("\"", "")
                    .replace("'", "");
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double positive(String section, String key, double fallback) {
        // The floor of 0.000001 keeps zero or negative settings strictly positive; for example, 0
        // becomes 0.000001.
        return Math.max(0.000001D, decimal(section, key, fallback));
    }

    private static double fraction(String section, String key, double fallback) {
        // Clamps to 0..10: 12 gives 10, -0.3 gives 0.
        return Math.max(0.0D, Math.min(10.0D, decimal(section, key, fallback)));
    }

    private static long whole(String section, String key, long fallback) {
        // Rounds half up to the nearest long and floors at 0: 89.5 gives 90, -3 gives 0.
        return Math.max(0L, Math.round(decimal(section, key, fallback)));
    }

    private static int percent(String section, String key, int fallback) {
        return (int) Math.max(0L, Math.min(100L, Math.round(decimal(section, key, fallback))));
    }

    /**
     * Default file text, written on first load and offered to the merge. Every key and value here
     * matches the fallback in its getter, so a fresh file behaves the same as no file.
     */
    private static String defaults() {
        return """
                # Player-operated Star Stream settings. All costs and authority checks are server-side.
                [channel]
                watcher_radius = 30.0
                invitation_radius = 30.0

                [contracts]
                # A simple invitation has no Behind-the-Scenes Contract: Coins split
                # 60/40 and the Incarnation does not receive Dokkaebi Bag access.
                informal_dokkaebi_share_percent = 60
                # Contracted non-Constellation Incarnations pay this multiplier in the Bag.
                early_shop_price_multiplier = 3.0

                [messages]
                named_message_coins = 100
                anonymous_message_coins = 250

                [interventions]
                random_skill_cooldown_ep_fraction = 0.25
                preset_skill_cooldown_ep_fraction = 0.50
                selected_skill_cooldown_ep_fraction = 1.0
                skill_cooldown_seconds = 100
                fatal_blessing_ep_fraction = 0.10
                restore_mp_ep_fraction = 0.30
                restore_health_ep_fraction = 0.40
                restriction_ep_fraction = 0.50

                [items]
                permanent_buy_price_multiplier = 5.0
                loan_sell_price_multiplier = 3.0
                skill_loan_seconds = 90
                item_loan_seconds = 120

                [scenarios]
                upgrade_coin_multiplier = 4.0
                upgrade_probability_multiplier = 5.0
                downgrade_coin_multiplier = 2.0
                downgrade_probability_multiplier = 2.0

                [descent]
                # Base cost rises with the Constellation's own EP. Harder scenarios lower it,
                # but the two minimums ensure descending always remains meaningful.
                base_ep_fraction = 0.10
                minimum_ep_fraction = 0.02
                minimum_ep = 250000.0
                minimum_difficulty_factor = 0.25
                skill_cooldown_seconds = 1200
                """;
    }
}
