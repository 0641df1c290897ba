/*
 * Exposes every Returner package setting as a typed static accessor, grouped by TOML section:
 * general switches, spawn cells, demon spawning, blessing multipliers, instruction book pools,
 * subspace, holy weapon, seals, questions and the return action. Each accessor names its section,
 * key, built-in fallback and allowed range, then goes through bool, integer or decimal, all of
 * which read the string through raw. raw loads the file on first use, and reload reads it again so
 * later calls see edits; nothing is cached outside the values map.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/** Returner package settings ({@code config/jeremistensura/returner.toml}); times are in seconds unless named ticks. */
public final class ReturnerConfig {
    public static final String FILE_NAME = "jeremistensura/returner.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("returner.toml");
    /**
     * Section name to key to raw string, replaced as a whole by load.
     */
    private static Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private static boolean loaded;

    private ReturnerConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.read(PATH, defaults(),
                "# Added by Jeremi's Tensura 0.8.58 without replacing existing Returner settings.");
        loaded = true;
    }

    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static Path path() {
        return PATH;
    }

    public static boolean enabled() { return bool("general", "enabled", true); }
    public static boolean hiddenScenarioEnabled() { return bool("general", "hidden_scenario_enabled", true); }
    /**
     * A probability bounded to 0..1; the default 0.05 is one chance in twenty.
     */
    public static double hiddenOfferChance() { return decimal("general", "hidden_offer_chance", 0.05D, 0.0D, 1.0D); }
    public static boolean otherPlayersAllowed() { return bool("general", "other_players_allowed", false); }
    public static boolean wipeExternalInventory() { return bool("general", "wipe_external_inventory", true); }
    public static boolean preserveEnderChest() { return bool("general", "preserve_ender_chest", true); }
    /**
     * The EP value is bounded to 0..1.0E15.
     */
    public static double returnResetEp() { return decimal("general", "return_reset_ep", 1000.0D, 0.0D, 1.0E15D); }

    /**
     * The cell radius is bounded to 200..4000.
     */
    public static int cellRadius() { return integer("cells", "cell_radius", 1000, 200, 4000); }
    /**
     * Both spawn radii share the 32..4000 range and are read independently; the defaults 800 and
     * 900 sit inside the default 1000 cell radius.
     */
    public static int minimumSpawnRadius() { return integer("cells", "minimum_spawn_radius", 800, 32, 4000); }
    public static int maximumSpawnRadius() { return integer("cells", "maximum_spawn_radius", 900, 32, 4000); }
    public static boolean structuresEnabled() { return bool("cells", "structures_enabled", true); }
    public static boolean physicalBoundaryEnabled() { return bool("cells", "physical_boundary_enabled", true); }

    public static boolean nativeDemonSpawnsEnabled() { return bool("demons", "native_spawns_enabled", true); }
    /**
     * 100 ticks is 5 seconds at the game's 20 ticks per second; the range runs from 40 ticks (2 s)
     * to 72,000 ticks (1 hour).
     */
    public static int spawnIntervalTicks() { return integer("demons", "spawn_interval_ticks", 100, 40, 72_000); }
    /**
     * The population cap is bounded to 24..72.
     */
    public static int demonPopulationCap() { return integer("demons", "population_cap", 48, 24, 72); }
    /**
     * Each weight is bounded to 0..1000 on its own; the defaults 70, 25 and 5 add up to 100.
     */
    public static int lowerWeight() { return integer("demons", "lower_weight", 70, 0, 1000); }
    public static int greaterWeight() { return integer("demons", "greater_weight", 25, 0, 1000); }
    public static int archWeight() { return integer("demons", "arch_weight", 5, 0, 1000); }

    public static double epSoftCap() { return decimal("blessing", "ep_soft_cap", 5_000_000.0D, 0.0D, 1.0E15D); }
    /**
     * Every multiplier in this section is given a range of 1.0 to 100.0.
     */
    public static double ordinaryEpMultiplier() { return decimal("blessing", "ordinary_ep_multiplier", 3.0D, 1.0D, 100.0D); }
    public static double masteryMultiplier() { return decimal("blessing", "mastery_multiplier", 2.0D, 1.0D, 100.0D); }
    public static double masteredMasteryMultiplier() { return decimal("blessing", "mastered_mastery_multiplier", 2.5D, 1.0D, 100.0D); }
    public static double resistanceMultiplier() { return decimal("blessing", "resistance_multiplier", 2.0D, 1.0D, 100.0D); }
    public static double energyRegenMultiplier() { return decimal("blessing", "energy_regen_multiplier", 1.5D, 1.0D, 100.0D); }
    public static double auraRegenMultiplier() { return decimal("blessing", "aura_regen_multiplier", 1.5D, 1.0D, 100.0D); }
    /**
     * Amplifiers follow Minecraft's effect scheme, where 0 is level I, so the default 2 is level
     * III and the regeneration default 0 is level I.
     */
    public static int resistanceAmplifier() { return integer("blessing", "resistance_amplifier", 2, 0, 255); }
    public static int regenerationAmplifier() { return integer("blessing", "regeneration_amplifier", 0, 0, 255); }

    /**
     * Unlike the other accessors, the pools pass no fallback, and the list is parsed again on
     * every call.
     */
    public static List<String> magicBookPool() { return ConfigMergeUtil.list(raw("instruction_books", "magic_pool")); }
    public static List<String> battlewillBookPool() { return ConfigMergeUtil.list(raw("instruction_books", "battlewill_pool")); }

    public static double subspaceCost() { return decimal("subspace", "cost", 5000.0D, 0.0D, 1.0E12D); }
    /**
     * Per the class note this is in seconds; the upper bound of 86,400 is one day.
     */
    public static int subspaceCooldown() { return integer("subspace", "cooldown", 2, 0, 86_400); }
    /**
     * Slot counts are bounded to 9..54; the defaults are 27 normally and 54 once mastered.
     */
    public static int subspaceSlots() { return integer("subspace", "slots", 27, 9, 54); }
    public static int masteredSubspaceSlots() { return integer("subspace", "mastered_slots", 54, 9, 54); }

    public static double holyWeaponCost() { return decimal("holy_weapon", "designate_cost", 250_000.0D, 0.0D, 1.0E12D); }
    public static double holyWeaponDamageMultiplier() { return decimal("holy_weapon", "damage_multiplier", 2.0D, 1.0D, 100.0D); }
    public static int requiredBrokenSealsForWeapon() { return integer("holy_weapon", "required_broken_seals", 5, 0, 1000); }
    public static double summonWeaponCost() { return decimal("holy_weapon", "summon_cost", 150_000.0D, 0.0D, 1.0E12D); }
    public static int summonWeaponDuration() { return integer("holy_weapon", "summon_duration", 60, 1, 86_400); }
    public static int summonWeaponCooldown() { return integer("holy_weapon", "summon_cooldown", 300, 0, 86_400); }
    public static int fullSealWeaponDuration() { return integer("holy_weapon", "full_seal_duration", 180, 1, 86_400); }
    public static int fullSealWeaponCooldown() { return integer("holy_weapon", "full_seal_cooldown", 120, 0, 86_400); }

    /**
     * At least one starting seal is required by the 1..1000 range.
     */
    public static int startingSeals() { return integer("seals", "starting_seals", 20, 1, 1000); }
    /**
     * Bounded to 0..1, so despite the name the default 0.05 is a fraction, five hundredths.
     */
    public static double sealEpPercent() { return decimal("seals", "seal_ep_percent", 0.05D, 0.0D, 1.0D); }
    public static int abilitiesPerSeal() { return integer("seals", "abilities_per_seal", 3, 0, 100); }
    public static boolean resetSealsOnDeath() { return bool("seals", "reset_on_death", true); }

    public static boolean automaticAnswers() { return bool("questions", "automatic_answers", true); }
    public static double questionRange() { return decimal("questions", "range", 8.0D, 1.0D, 128.0D); }
    public static double questionCost() { return decimal("questions", "cost", 25_000.0D, 0.0D, 1.0E12D); }
    public static int questionCooldown() { return integer("questions", "cooldown", 180, 0, 86_400); }
    /**
     * The mastered cooldown defaults to 150 seconds against 180 for the normal one.
     */
    public static int masteredQuestionCooldown() { return integer("questions", "mastered_cooldown", 150, 0, 86_400); }
    public static boolean silenceBlocksAnswer() { return bool("questions", "silence_blocks_answer", true); }
    public static boolean requiresBothNullificationsToResist() { return bool("questions", "requires_both_nullifications_to_resist", true); }
    public static boolean clearAnsweredTargetsOnDeath() { return bool("questions", "clear_answered_targets_on_death", true); }

    /**
     * 100 ticks is 5 seconds; the range is 20 to 1200 ticks, one second to one minute.
     */
    public static int returnHoldTicks() { return integer("return", "hold_ticks", 100, 20, 1200); }
    public static double returnCost() { return decimal("return", "cost", 100_000.0D, 0.0D, 1.0E12D); }

    /**
     * Shared by every typed helper and by the pool accessors, so any first read triggers load.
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
     * The accessor fallbacks repeat these values, so a missing key and a freshly written file
     * behave the same.
     */
    private static String defaults() {
        return """
                # Jeremi's Tensura Returner package. features.toml systems.returner_content is the master switch.
                [general]
                enabled = true
                hidden_scenario_enabled = true
                hidden_offer_chance = 0.05
                other_players_allowed = false
                wipe_external_inventory = true
                preserve_ender_chest = true
                return_reset_ep = 1000.0

                [cells]
                cell_radius = 1000
                minimum_spawn_radius = 800
                maximum_spawn_radius = 900
                structures_enabled = true
                physical_boundary_enabled = true

                [demons]
                native_spawns_enabled = true
                spawn_interval_ticks = 100
                population_cap = 48
                lower_weight = 70
                greater_weight = 25
                arch_weight = 5

                [blessing]
                ep_soft_cap = 5000000.0
                ordinary_ep_multiplier = 3.0
                mastery_multiplier = 2.0
                mastered_mastery_multiplier = 2.5
                resistance_multiplier = 2.0
                energy_regen_multiplier = 1.5
                aura_regen_multiplier = 1.5
                resistance_amplifier = 2
                regeneration_amplifier = 0

                [instruction_books]
                magic_pool = ["tensura:water_cutter", "tensura:darkness_cannon", "tensura:black_flame", "tensura:spatial_blade", "tensura:acid_rain", "tensura:blizzard"]
                battlewill_pool = ["tensura:aura_slash", "tensura:magic_bullet", "tensura:earthshatter_kick", "tensura:heat_wave", "tensura:dark_eight_palms"]

                [subspace]
                cost = 5000.0
                cooldown = 2
                slots = 27
                mastered_slots = 54

                [holy_weapon]
                designate_cost = 250000.0
                damage_multiplier = 2.0
                required_broken_seals = 5
                summon_cost = 150000.0
                summon_duration = 60
                summon_cooldown = 300
                full_seal_duration = 180
                full_seal_cooldown = 120

                [seals]
                starting_seals = 20
                seal_ep_percent = 0.05
                abilities_per_seal = 3
                reset_on_death = true

                [questions]
                automatic_answers = true
                range = 8.0
                cost = 25000.0
                cooldown = 180
                mastered_cooldown = 150
                silence_blocks_answer = true
                requires_both_nullifications_to_resist = true
                clear_answered_targets_on_death = true

                [return]
                hold_ticks = 100
                cost = 100000.0
                """;
    }
}
