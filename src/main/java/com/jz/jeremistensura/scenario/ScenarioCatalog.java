/*
 * Holds a fixed, read-only list of scenario previews and looks them up by id. Each entry is built
 * by preview(), which turns a short page name into a full source address. all() hands out the
 * shared list. get() normalises the requested id before scanning for a match. Nothing here changes
 * after class initialisation, so any caller can read it without coordination.
 */
package com.jz.jeremistensura.scenario;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Read-only scenario directory. Each source is a Fandom wiki page title.
 */
public final class ScenarioCatalog {
    /**
     * The class has only static members, so the private constructor blocks instantiation.
     */
    private ScenarioCatalog() {
    }

    /**
     * Every field is free display text and none is parsed or checked. Values such as "???" or "—"
     * are kept verbatim, and source holds the full address produced by preview() rather than the
     * short page name.
     */
    public record Preview(String id, String title, String category, String difficulty, String clearConditions,
                          String timeLimit, String reward, String failure, String source) {
    }

    /**
     * List.of gives an unmodifiable, ordered list that rejects null elements. Every id is
     * lowercase so that get() can match after lowercasing its input. Two entries share the source
     * "Main_Scenario_9" but keep distinct ids.
     */
    private static final List<Preview> PREVIEWS = List.of(
            preview("main_1_proof_of_value", "Main Scenario #1 – Proof of Value", "Main", "F",
                    "Kill one or more creatures.", "30 minutes", "300 coins", "Death", "Main_Scenario_1"),
            preview("main_2_meeting", "Main Scenario #2 – Meeting", "Main", "E",
                    "Cross the tunnel and meet the survivors in the first main base.", "None", "500 coins", "???",
                    "Main_Scenario_2"),
            preview("sub_food_acquisition", "Sub Scenario – Food Acquisition", "Sub", "E",
                    "Directly hunt monsters that can be used as food and cook them.", "None", "500 coins", "???",
                    "Sub_Scenario:_Food_Acquisition"),
            preview("sub_phantom_prison", "Sub Scenario – Phantom Prison", "Sub", "D~F",
                    "Escape from Phantom Prison within the time limit.", "1 hour", "300 coins", "???",
                    "Sub_Scenario:_Phantom_Prison"),
            preview("sub_elect_representative", "Sub Scenario – Elect a Representative", "Sub", "C",
                    "Take the white flag installed in the centre of the station and hold it for 30 seconds.",
                    "30-second uninterrupted hold; stations resolve independently",
                    "10,000 coins; station representative", "—",
                    "Sub_Scenario:_Elect_a_Representative"),
            preview("main_3_green_zone", "Main Scenario #3 – Green Zone", "Main", "C / B-",
                    "Occupy a green zone and survive the nightly monsters for seven days; the updated phase becomes Emergency Defense.",
                    "8 hours", "1,000 coins", "—", "Main_Scenario_3"),
            preview("main_4_struggle_for_flag", "Main Scenario #4 – Struggle for the Flag", "Main", "C",
                    "Protect your station flag and occupy the assigned target station's emerald flagpole.", "2 hours",
                    "100,000 coins", "???", "Main_Scenario_4"),
            preview("hidden_theatre_dungeon", "Hidden Scenario – Theatre Dungeon", "Hidden", "A-",
                    "Defeat the master of Theatre Dungeon.", "None", "4,000 coins", "—",
                    "Hidden_Scenario:_Theatre_Dungeon"),
            preview("hidden_united_scattered", "Hidden Scenario – United You Die, Scattered You Die", "Hidden", "A",
                    "Hunt the lesser dragon Igneel or survive its attacks within the time limit.", "20 minutes",
                    "3,000 coins", "Death", "Hidden_Scenario:_United_You_Die,_Scattered_You_Die"),
            preview("main_8_strongest_sacrifice", "Main Scenario #8 – The Strongest Sacrifice", "Main", "S",
                    "Survive monster waves whose rank rises every four hours; additional clear conditions apply.",
                    "—", "???", "Death", "Main_Scenario_8"),
            preview("main_9_demons_proof", "Main Scenario #9 – Demon's Proof", "Main", "A++",
                    "Hunt demon species, collect nine Demon's Proofs, and place them on the second-floor altar.",
                    "23 days", "50,000 coins", "—", "Main_Scenario_9"),
            preview("main_9_73rd_demon_king", "Main Scenario #9 – 73rd Demon King", "Main", "SS",
                    "Gather four rankers, ascend to Dark Castle's third floor, and enter the final scenario.",
                    "30 days", "100,000 coins", "Death", "Main_Scenario_9")
    );

    /**
     * Arguments are stored in the record unchanged, except source, which gets a fixed base address
     * prefixed. For example, "Main_Scenario_1" becomes that base followed by "Main_Scenario_1".
     */
    private static Preview preview(String id, String title, String category, String difficulty, String clear,
                                   String time, String reward, String failure, String source) {
        return new Preview(id, title, category, difficulty, clear, time, reward, failure,
                "https://omniscient-readers-viewpoint.fandom.com/wiki/" + source);
    }

    /**
     * Returns the shared unmodifiable list itself, in declaration order, so callers cannot add or
     * remove entries.
     */
    public static List<Preview> all() {
        return PREVIEWS;
    }

    /**
     * Returns empty for null or for an unknown id. Otherwise the input is trimmed and lowercased
     * with Locale.ROOT, so " Main_1_Proof_Of_Value " finds "main_1_proof_of_value" whatever the
     * server's default locale. The scan is linear and returns the first entry whose id is equal.
     */
    public static Optional<Preview> get(String id) {
        if (id == null) {
            return Optional.empty();
        }
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        return PREVIEWS.stream().filter(entry -> entry.id().equals(wanted)).findFirst();
    }
}
