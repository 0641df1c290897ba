/*
 * Holds the fixed, unmodifiable set of objective type names and answers by exact, case-sensitive
 * match whether a name is among them.
 */
package com.jz.jeremistensura.story;

import java.util.Set;

/**
 * The objective and condition types that story and Giant Story files may use.
 */
public final class StoryObjectiveRegistry {
    /**
     * Set.of rejects duplicate elements, so listing a type twice here makes class initialization
     * fail with IllegalArgumentException.
     */
    private static final Set<String> TYPES = Set.of("kill_entities", "kill_unique_entity_types", "kill_while_low_hp",
            "kill_last_killer", "kill_in_time_window", "kill_boss", "kill_unique_bosses", "kill_entity_type",
            "kill_without_dying", "kill_player", "take_damage", "deal_damage", "consecutive_hits", "deal_shp_damage",
            "survive_fatal_damage", "heal_hp", "heal_shp", "protect_player", "protect_unique_players", "revive_player",
            "complete_scenario", "complete_scenario_grade", "complete_scenario_above_grade", "complete_scenario_bonus",
            "complete_scenario_last_alive", "complete_hidden_modifier", "fail_scenario", "win_domain_clash",
            "lose_domain_clash", "open_domain", "break_domain_barrier", "kill_inside_domain", "use_skill", "obtain_skill",
            "obtain_unique_skills", "master_skill", "master_unique_skills", "appraise_entity", "appraise_mythical_entity",
            "reveal_hidden_stat", "discover_god_class_skill", "detect_invisible_entity", "discover_hidden_story",
            "gain_ep", "reach_ep", "gain_sponsor_favor", "reach_sponsor_favor", "lose_sponsor_favor", "summon_sponsor",
            "reject_sponsor", "host_scenario", "spend_probability", "evolve_race", "become_true_hero",
            "become_true_demon_lord", "any_awakening", "place_blocks", "destroy_blocks", "craft_item",
            "craft_unique_items", "travel_distance", "survive_time", "regress", "accept_contract", "break_contract",
            "possess_acquisition_skill", "constellation_without_sponsor");

    private StoryObjectiveRegistry() {
    }

    /**
     * Sets made by Set.of refuse null lookups, so isKnown(null) throws NullPointerException
     * instead of returning false.
     */
    public static boolean isKnown(String type) {
        return TYPES.contains(type);
    }

    public static Set<String> types() {
        // The same unmodifiable set is handed out, so callers can read it but any add or remove
        // throws.
        return TYPES;
    }
}
