/*
 * Holds on/off switches for the mod's systems, scenario kinds, story features and each addon
 * Skill, plus a few Avatar numbers. These are read lazily from a TOML file that ConfigMergeUtil
 * merges with generated defaults. Nested switches are combined with their parent, so a feature is
 * on only when its system switch is on too, and every switch read passes true as its fallback.
 * initSkillGuards hooks ManasCore skill events once and cancels them for Skills whose switches are
 * off. generation counts loads so other code can tell when values were reloaded.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Master switches for the mod's content packages and one boolean per addon Skill
 * ({@code config/jeremistensura/features.toml}). Registries and saved data stay when a switch is off.
 */
public final class FeatureConfig {
    public static final String FILE_NAME = "jeremistensura/features.toml";
    /**
     * Resolves to features.toml inside a jeremistensura subfolder of the config directory,
     * matching the relative FILE_NAME.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("features.toml");
    /**
     * Every key listed here gets a true line in the generated [skills] section; within this class,
     * only defaults reads the array.
     */
    private static final String[] SKILLS = {
            "story_collection", "false_mirage", "collector", "stab", "electrification", "judgement", "deadly_sentencing",
            "judgement_lord_of_divine_law", "avatar", "ocean_memory", "hadal_lord_of_the_abyss", "inside_barrier",
            "constellation_aura", "demon_king_aura", "transcendence", "endless_maelstrom", "fragmented_megiddo",
            "heros_vessel", "dragon_heart_engine", "heros_divinity", "one_for_all", "sword_repetition", "sword_perfection",
            "beast_tamer", "disaster_of_floods", "breaking_the_sky_swordsmanship", "disaster_of_questions",
            "red_fire_cannon", "stigma_thousand_spirits_poison", "stigma_armed_zone", "stigma_combat_record",
            "equivalent_exchange", "janus_lord_of_exchange", "adaptor", "reader", "return_by_death", "returner",
            "dawn_of_creation", "restless_gambler", "jackpot_fever_lord_of_fortune", "empty_domain", "advanced_domain",
            "the_oldest_dream", "regressor", "the_world", "chronos_lord_of_stopped_time",
            "the_world_over_heaven_king_of_temporal_dominion", "heavenly_acceleration",
            "made_in_heaven_lord_of_acceleration", "new_heaven_king_of_universal_acceleration", "divine_blessing",
            "od_laguna_lord_of_divine_protection", "sword_divergent_sila_divine_general_of_adaption",
            "world_after_the_fall", "evil_kitchen", "prideful_mirrage", "sovereign_of_the_false_crown",
            "shrine_of_the_fallen", "rulebook", "the_law_lord_of_commandments", "last_judgement_lord_of_consequence",
            "dokkaebi_star_stream_sense", "dokkaebi_cap", "dokkaebi_probability_enforcement",
            "dokkaebi_enforcers_punishment", "dokkaebi_probability_judgment", "dokkaebi_bureau_detention",
            "dokkaebi_royal_enforcement", "dokkaebi_executive_bureau_detention", "stigma_industrial_replication",
            "stigma_authority_of_the_underworld", "stigma_flames_of_judgment", "stigma_abyssal_dragon_flame",
            "stigma_divine_radiance", "stigma_unrestrained_heaven", "stigma_soul_tithe",
            "stigma_treasury_beneath_the_night", "stigma_celestial_annotation", "stigma_recorded_weakness",
            "stigma_storm_crown", "stigma_thunderous_decree", "stigma_broken_shackles", "stigma_heaven_defying_body"
    };

    private static Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private static boolean loaded;
    /**
     * Set once initSkillGuards has registered its listeners, so later calls add no duplicates.
     */
    private static boolean guarded;
    /**
     * Bumped on each load. It starts at 0, so after the first load and one reload it reads 2.
     */
    private static int generation;

    private FeatureConfig() {
    }

    /**
     * Replaces the values whole, marks them loaded and bumps generation, all inside the lock.
     */
    public static synchronized void load() {
        values = ConfigMergeUtil.read(PATH, defaults(),
                "# Added by Jeremi's Tensura 0.8.58 without replacing existing feature switches.");
        loaded = true;
        generation++;
    }

    /**
     * Always rereads the file and bumps generation, unlike ensure, which loads only when nothing
     * is loaded yet.
     */
    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static Path path() {
        return PATH;
    }

    /**
     * Loads first if needed, so the first call returns at least 1. A caller that caches derived
     * state can compare this number to notice a reload.
     */
    public static int generation() {
        ensure();
        return generation;
    }

    /** Blocks a disabled addon Skill from being newly learned, activated, toggled or ticked. */
    public static synchronized void initSkillGuards() {
        if (guarded) {
            return;
        }
        // Set before any listener is registered, and the method is synchronized, so the listeners
        // are registered only once.
        guarded = true;
        // Unlock and pre-tick events hand over the instance directly. Activate and toggle pass a
        // selection that may be absent, and an absent selection passes untouched.
        SkillEvents.UNLOCK_SKILL.register((instance, entity, reason) -> guard(instance));
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) ->
                selected == null || selected.isEmpty() ? EventResult.pass() : guard(selected.get()));
        SkillEvents.TOGGLE_SKILL.register((selected, entity) ->
                selected == null || selected.isEmpty() ? EventResult.pass() : guard(selected.get()));
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) -> guard(instance));
    }

    /**
     * Cancels with interruptFalse only for a known Skill whose switch is off; a null instance or
     * null Skill passes.
     */
    private static EventResult guard(ManasSkillInstance instance) {
        return instance == null || instance.getSkill() == null || skillEnabled(instance.getSkill())
                ? EventResult.pass() : EventResult.interruptFalse();
    }

    /**
     * A null Skill counts as enabled, so the guards never block on missing data.
     */
    public static boolean skillEnabled(ManasSkill skill) {
        return skill == null || skillEnabled(skill.getRegistryName());
    }

    /**
     * Only ids in the jeremis_tensura namespace are gated. Example: dokkaebi_cap is off whenever
     * the dokkaebi system is off, whatever its [skills] line says; with dokkaebi and custom_skills
     * on, it follows skills.dokkaebi_cap. returner likewise needs returner_content.
     */
    public static boolean skillEnabled(ResourceLocation id) {
        if (id == null || !id.getNamespace().equals("jeremis_tensura")) {
            return true;
        }
        String path = id.getPath();
        if (path.equals("returner") && !returnerEnabled()) {
            return false;
        }
        if (path.startsWith("dokkaebi_") && !dokkaebiEnabled()) {
            return false;
        }
        // custom_skills turns every addon Skill off at once. A path absent from [skills] is read
        // with true as the fallback.
        return customSkillsEnabled() && bool("skills", path);
    }

    /**
     * Parent switch for every story feature below; reading it alone ignores the keys under
     * [stories].
     */
    public static boolean storiesEnabled() {
        return bool("systems", "stories");
    }

    /**
     * Each story feature needs both systems.stories and its own key under [stories].
     */
    public static boolean storyArchiveEnabled() {
        return storiesEnabled() && bool("stories", "archive");
    }

    public static boolean storyFragmentsEnabled() {
        return storiesEnabled() && bool("stories", "fragments");
    }

    public static boolean storyTitlesEnabled() {
        return storiesEnabled() && bool("stories", "titles");
    }

    public static boolean giantStoriesEnabled() {
        return storiesEnabled() && bool("stories", "giant_stories");
    }

    public static boolean storyEffectsEnabled() {
        return storiesEnabled() && bool("stories", "effects");
    }

    public static boolean storyConflictsEnabled() {
        return storiesEnabled() && bool("stories", "conflicts");
    }

    public static boolean domainsEnabled() {
        return bool("systems", "domains");
    }

    public static boolean scenariosEnabled() {
        return bool("systems", "scenarios");
    }

    public static boolean personalScenariosEnabled() {
        return scenariosEnabled() && bool("scenario_types", "personal");
    }

    public static boolean worldScenariosEnabled() {
        return scenariosEnabled() && bool("scenario_types", "world");
    }

    public static boolean regionalScenariosEnabled() {
        return scenariosEnabled() && bool("scenario_types", "regional");
    }

    /**
     * Needs three switches: scenarios, the nebulas system and the nebula scenario type.
     */
    public static boolean nebulaScenariosEnabled() {
        return scenariosEnabled() && nebulasEnabled() && bool("scenario_types", "nebula");
    }

    /**
     * Backed by the kyrgios_training key, whose name differs from the method's.
     */
    public static boolean electrificationTrainingEnabled() {
        return scenariosEnabled() && bool("scenario_types", "kyrgios_training");
    }

    public static boolean proofOfValueEnabled() {
        return scenariosEnabled() && bool("scenario_types", "proof_of_value");
    }

    public static boolean theatreDungeonEnabled() {
        return scenariosEnabled() && bool("scenario_types", "theatre_dungeon");
    }

    public static boolean npcSponsorsEnabled() {
        return bool("systems", "npc_sponsors");
    }

    public static boolean playerConstellationsEnabled() {
        return bool("systems", "player_constellations");
    }

    public static boolean manifestationsEnabled() {
        return bool("systems", "manifestations");
    }

    public static boolean npcIncarnationsEnabled() {
        return bool("systems", "npc_incarnations");
    }

    public static boolean dokkaebiEnabled() {
        return bool("systems", "dokkaebi");
    }

    /**
     * The bag key sits in [systems] but still depends on the dokkaebi switch.
     */
    public static boolean dokkaebiBagEnabled() {
        return dokkaebiEnabled() && bool("systems", "dokkaebi_bag");
    }

    public static boolean guidebookEnabled() {
        return bool("systems", "guidebook");
    }

    public static boolean returnerEnabled() {
        return bool("systems", "returner_content");
    }

    public static boolean nebulasEnabled() {
        return bool("systems", "nebulas");
    }

    public static boolean customSkillsEnabled() {
        return bool("systems", "custom_skills");
    }

    /**
     * The Avatar getters skip bool and pass their own fallback and bounds to ConfigMergeUtil; this
     * one takes a chance between 0 and 1 with a fallback of 0.001.
     */
    public static double avatarSentienceChance() {
        return ConfigMergeUtil.decimal(raw("avatar", "sentience_chance"), 0.001D, 0.0D, 1.0D);
    }

    public static int avatarPersistentBodyCap() {
        return ConfigMergeUtil.integer(raw("avatar", "persistent_body_cap"), 8, 0, 64);
    }

    public static int avatarHaremCount() {
        return ConfigMergeUtil.integer(raw("avatar", "harem_count"), 6, 1, 32);
    }

    public static int avatarHaremDurationSeconds() {
        return ConfigMergeUtil.integer(raw("avatar", "harem_duration_seconds"), 20, 1, 600);
    }

    public static int avatarHaremCooldownSeconds() {
        return ConfigMergeUtil.integer(raw("avatar", "harem_cooldown_seconds"), 120, 0, 86_400);
    }

    /**
     * Shared lazy-load entry used by generation and raw, so no caller needs to load explicitly.
     */
    private static void ensure() {
        if (!loaded) {
            load();
        }
    }

    private static String raw(String section, String key) {
        ensure();
        return ConfigMergeUtil.value(values, section, key);
    }

    /**
     * Every switch uses true as its fallback, matching the defaults, where every key is true.
     */
    private static boolean bool(String section, String key) {
        return ConfigMergeUtil.bool(raw(section, key), true);
    }

    /**
     * Appends one name = true line per SKILLS entry after the text block. The block ends with the
     * [skills] header, so the entries land in that section.
     */
    private static String defaults() {
        StringBuilder skills = new StringBuilder();
        for (String skill : SKILLS) {
            skills.append(skill).append(" = true\n");
        }
        return """
                # Jeremi's Tensura feature switches. Disabled content keeps its registries and saved data.
                # A disabled Skill can't be newly learned, activated, toggled or ticked.
                [systems]
                stories = true
                domains = true
                scenarios = true
                npc_sponsors = true
                player_constellations = true
                manifestations = true
                npc_incarnations = true
                dokkaebi = true
                dokkaebi_bag = true
                guidebook = true
                returner_content = true
                nebulas = true
                custom_skills = true

                [scenario_types]
                personal = true
                world = true
                regional = true
                nebula = true
                kyrgios_training = true
                proof_of_value = true
                theatre_dungeon = true

                [stories]
                archive = true
                fragments = true
                titles = true
                giant_stories = true
                effects = true
                conflicts = true

                [avatar]
                sentience_chance = 0.001
                persistent_body_cap = 8
                harem_count = 6
                harem_duration_seconds = 20
                harem_cooldown_seconds = 120

                [skills]
                """ + skills;
    }
}
