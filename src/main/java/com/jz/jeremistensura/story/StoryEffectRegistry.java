/*
 * Defines the closed set of Story grant type strings, plus optional numeric ceilings for some of
 * them. Callers test a type with isKnown before treating it as a grant. They look up its limit
 * with cap, giving their own fallback for types that have no ceiling.
 */
package com.jz.jeremistensura.story;

import java.util.Map;
import java.util.Set;

/** Finite vocabulary of Story grant types, with caps for some of them. */
public final class StoryEffectRegistry {
    private StoryEffectRegistry() {
    }

    /**
     * Set.of makes the set unmodifiable and makes class initialisation fail on a duplicated entry.
     * A grant type string that is not listed here is rejected by isKnown.
     */
    private static final Set<String> TYPES = Set.of(
            "damage_multiplier",
            "damage_reduction",
            "damage_against_entity_type",
            "damage_against_boss_or_manifestation",
            "scenario_solo_damage_multiplier",
            "scenario_damage_multiplier",
            "scenario_damage_reduction",
            "boss_damage_reduction",
            "execute_below_health_percent",
            "skill_damage_multiplier",
            "magic_damage_multiplier",
            "battlewill_damage_multiplier",
            "healing_received_multiplier",
            "healing_done_multiplier",
            "life_steal",
            "max_hp_multiplier",
            "max_shp_multiplier",
            "max_mp_multiplier",
            "max_ap_multiplier",
            "health_regeneration_multiplier",
            "shp_regeneration_multiplier",
            "mp_regeneration_multiplier",
            "aura_regeneration_multiplier",
            "ep_gain_multiplier",
            "mastery_gain_multiplier",
            "skill_learning_speed_multiplier",
            "movement_speed_multiplier",
            "attack_speed_multiplier",
            "sponsor_favor_multiplier",
            "scenario_reward_multiplier",
            "probability_cost_multiplier",
            "cooldown_reduction",
            "fatal_survival",
            "temporary_buff_on_kill",
            "temporary_buff_on_low_hp",
            "temporary_buff_on_fatal_survival",
            "health_restore_on_kill",
            "shp_restore_on_kill",
            "mp_restore_on_kill",
            "aura_restore_on_kill",
            "reveal_hidden_scenario_info",
            "summon_stat_multiplier",
            "appraisal_range_multiplier",
            "mp_restore_on_fatal_survival",
            "ally_damage_reduction",
            "domain_barrier_damage_reduction",
            "domain_clash_mp_restore",
            "skill_acquisition_multiplier",
            "copied_skill_cost_multiplier",
            "restore_lost_copied_skill",
            "show_giant_story_grade",
            "scenario_failure_grace_seconds");

    /**
     * Only some types have a ceiling, and the rest get the caller's fallback. cap never consults
     * TYPES, so it would return an entry here even for a string that isKnown rejects.
     */
    private static final Map<String, Double> CAPS = Map.ofEntries(
            Map.entry("ep_gain_multiplier", 0.50D),
            Map.entry("mastery_gain_multiplier", 0.30D),
            Map.entry("skill_learning_speed_multiplier", 0.50D),
            Map.entry("damage_multiplier", 0.30D),
            Map.entry("skill_damage_multiplier", 0.30D),
            Map.entry("magic_damage_multiplier", 0.30D),
            Map.entry("battlewill_damage_multiplier", 0.30D),
            Map.entry("scenario_damage_multiplier", 0.50D),
            Map.entry("scenario_damage_reduction", 0.40D),
            Map.entry("boss_damage_reduction", 0.40D),
            Map.entry("execute_below_health_percent", 0.20D),
            Map.entry("damage_reduction", 0.25D),
            Map.entry("cooldown_reduction", 0.20D),
            Map.entry("healing_received_multiplier", 0.50D),
            Map.entry("healing_done_multiplier", 0.50D),
            Map.entry("life_steal", 0.25D),
            Map.entry("movement_speed_multiplier", 0.25D),
            Map.entry("max_hp_multiplier", 0.50D),
            Map.entry("max_shp_multiplier", 0.50D),
            Map.entry("max_mp_multiplier", 0.50D),
            Map.entry("max_ap_multiplier", 0.50D),
            Map.entry("health_regeneration_multiplier", 0.02D),
            Map.entry("shp_regeneration_multiplier", 1.00D),
            Map.entry("mp_regeneration_multiplier", 1.00D),
            Map.entry("aura_regeneration_multiplier", 1.00D),
            Map.entry("health_restore_on_kill", 0.25D),
            Map.entry("shp_restore_on_kill", 0.25D),
            Map.entry("mp_restore_on_kill", 0.25D),
            Map.entry("aura_restore_on_kill", 0.25D));

    /** Whether a grant type is part of the supported vocabulary. */
    public static boolean isKnown(String type) {
        // The null test is needed because contains(null) on a Set.of set throws
        // NullPointerException instead of returning false.
        return type != null && TYPES.contains(type);
    }

    /** Finite supported grant vocabulary. */
    public static Set<String> types() {
        // Returns the unmodifiable set itself, so callers can iterate over it, but any add or
        // remove throws.
        return TYPES;
    }

    /** Ceiling for one grant type, or the fallback when the type has none. */
    public static double cap(String type, double fallback) {
        // For example, cap("damage_multiplier", 1.0) gives 0.30, while cap("fatal_survival", 1.0)
        // gives 1.0 because that type has no entry. The caller decides what the returned ceiling
        // limits.
        return CAPS.getOrDefault(type, fallback);
    }
}
