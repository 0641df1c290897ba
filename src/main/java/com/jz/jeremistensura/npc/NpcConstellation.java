/*
 * Holds a fixed table of twenty Constellations in three grades: six Historical, six Narrative and
 * eight Myth. Each constant carries a display name, a Grade, a weight, two lists of ability ids
 * and free-text preferences, all set at construction and returned by plain accessors. byIdOrName
 * resolves user text by matching either the lowercased constant name through normalize or the
 * display name ignoring case. As a result, "Scribe of Heaven", "scribe-of-heaven" and
 * "SCRIBE_OF_HEAVEN" all find the same entry. Every constant shares one Messages set of reaction
 * lines.
 */
package com.jz.jeremistensura.npc;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** The NPC Sponsor catalogue: grade, offer weight, granted abilities, preferences and reactions of each Constellation. */
public enum NpcConstellation {
    /**
     * Arguments, in order: display name, grade, weight, initial abilities, later rewards,
     * preferences. Ability entries are namespace:path id strings. Historical entries weigh 1.0,
     * Narrative 0.8 and Myth between 0.0 and 0.4.
     */
    SLEEPING_LADY_OF_THE_BROCADE("Sleeping Lady of the Brocade", Grade.HISTORICAL, 1.0,
            List.of("tensura:healer"), List.of("tensura:pain_resistance", "tensura:ultraspeed_regeneration"),
            List.of("healing allies", "surviving without killing")),
    BALD_GENERAL_OF_JUSTICE("Bald General of Justice", Grade.HISTORICAL, 1.0,
            List.of("tensura:strengthen_body"), List.of("tensura:physical_attack_resistance", "tensura:steel_strength"),
            List.of("punishing evildoers", "protecting villages")),
    DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES("Dog Who Threw Himself Into the Flames", Grade.HISTORICAL, 1.0,
            List.of("tensura:flame_attack_resistance"), List.of("tensura:pain_resistance", "tensura:survivor"),
            List.of("loyalty", "protecting villages")),
    GUAM_DIVINE_DOCTOR("Guam Divine Doctor", Grade.HISTORICAL, 1.0,
            List.of("tensura:healer"), List.of("tensura:poison_resistance", "tensura:ultraspeed_regeneration"),
            List.of("healing", "winning without killing")),
    DEFENSE_MASTER("Defense Master", Grade.HISTORICAL, 1.0,
            List.of("tensura:physical_attack_resistance"), List.of("tensura:dragon_skin", "tensura:multilayer_barrier"),
            List.of("protecting villages", "enduring blows")),
    GORYEOS_FIRST_SWORD("Goryeo's First Sword", Grade.HISTORICAL, 1.0,
            List.of("tensura:aura_slash"), List.of("tensura:thought_acceleration", "tensura:severer"),
            List.of("swordsmanship", "duels")),
    MASS_PRODUCTION_MAKER("Mass Production Maker", Grade.NARRATIVE, 0.8,
            List.of("tensura:steel_strength"), List.of("tensura:magic_bullet", "tensura:great_sage"),
            List.of("growth", "gathering resources")),
    QUEEN_OF_THE_DARKEST_SPRING("Queen of the Darkest Spring", Grade.NARRATIVE, 0.8,
            List.of("tensura:curse"), List.of("tensura:darkness_cannon", "tensura:mental_domination"),
            List.of("punishing the arrogant", "darkness")),
    DEMON_LIKE_JUDGE_OF_FIRE("Demon-like Judge of Fire", Grade.NARRATIVE, 0.8,
            List.of("tensura:flame_breath"), List.of("tensura:heat_wave", "tensura:black_flame"),
            List.of("punishing sinners", "judgment by fire")),
    ABYSSAL_BLACK_FLAME_DRAGON("Abyssal Black Flame Dragon", Grade.NARRATIVE, 0.8,
            List.of("tensura:dragon_skin"), List.of("tensura:black_flame", "tensura:demon_lord_haki"),
            List.of("destruction", "a kill streak")),
    SUPREME_GOD_OF_LIGHT("Supreme God of Light", Grade.NARRATIVE, 0.8,
            List.of("tensura:holy_attack_resistance"), List.of("tensura:sacred_haki", "tensura:hero_haki"),
            List.of("healing", "protecting villages")),
    PRISONER_OF_THE_GOLDEN_HEADBAND("Prisoner of the Golden Headband", Grade.NARRATIVE, 0.8,
            List.of("tensura:earthshatter_kick"), List.of("tensura:beast_transformation", "tensura:berserker"),
            List.of("freedom", "travel")),
    FATHER_OF_THE_RICH_NIGHT("Father of the Rich Night", Grade.MYTH, 0.4,
            List.of("tensura:darkness_cannon"), List.of("tensura:spatial_blade", "tensura:gluttony"),
            List.of("wealth", "destruction")),
    SCRIBE_OF_HEAVEN("Scribe of Heaven", Grade.MYTH, 0.4,
            List.of("tensura:thought_acceleration"), List.of("tensura:great_sage", "tensura:chant_annulment"),
            List.of("knowledge", "growth")),
    LIGHTNING_THRONE("Lightning Throne", Grade.MYTH, 0.4,
            List.of("tensura:lightning_magic"), List.of("tensura:thunder_breath", "tensura:demon_lord_haki"),
            List.of("punishing the weak-willed", "a kill streak")),
    MOST_ANCIENT_LIBERATOR("Most Ancient Liberator", Grade.MYTH, 0.4,
            List.of("tensura:strengthen_body"), List.of("tensura:infinity_prison", "tensura:wrath"),
            List.of("breaking chains", "destruction")),
    /**
     * Weight 0.0, the lowest in the table, shared with CEASELESS_MAELSTROM and EMPEROR_OF_HEROES.
     * SECRETIVE_PLOTTER below sits at 0.2.
     */
    WITCH_WHO_CONSUMED_HALF_THE_WORLD("Witch Who Consumed Half the World", Grade.MYTH, 0.0,
            List.of("tensura:engorger"), List.of("tensura:curse", "tensura:gluttony"),
            List.of("devouring", "destruction")),
    SECRETIVE_PLOTTER("Secretive Plotter", Grade.MYTH, 0.2,
            List.of("tensura:magic_jamming"), List.of("tensura:mental_domination", "tensura:infinity_prison"),
            List.of("schemes", "knowledge")),
    /**
     * The only entry with three later rewards, and the only one with ids in the jeremis_tensura
     * namespace rather than tensura.
     */
    CEASELESS_MAELSTROM("Ceaseless Maelstrom", Grade.MYTH, 0.0,
            List.of("tensura:water_breathing"), List.of("tensura:water_cutter", "jeremis_tensura:endless_maelstrom",
            "jeremis_tensura:fragmented_megiddo"),
            List.of("the sea", "destruction")),
    EMPEROR_OF_HEROES("Emperor of Heroes", Grade.MYTH, 0.0,
            List.of("tensura:hero_haki"), List.of("tensura:sacred_haki", "tensura:divine_ki_release"),
            List.of("heroism", "protecting villages"));

    /**
     * A single static instance: messages() returns it for every constant, whichever one is asked.
     * Each situation has two lines that start in lowercase without a subject, so they read as the
     * rest of a sentence after a name.
     */
    private static final Messages MESSAGES = new Messages(
            List.of("watches you with interest.", "is curious about your next move."),
            List.of("is excited by the fight.", "leans closer to watch the battle."),
            List.of("is worried about your condition.", "frowns at your wounds."),
            List.of("applauds your victory.", "is satisfied with the result."),
            List.of("is disappointed.", "turns away in silence."));

    private final String displayName;
    private final Grade grade;
    private final double weight;
    private final List<String> initialAbilities;
    private final List<String> laterRewards;
    /**
     * Free-text phrases, not ids; nothing in this enum parses them.
     */
    private final List<String> preferences;

    NpcConstellation(String displayName, Grade grade, double weight, List<String> initialAbilities,
                     List<String> laterRewards, List<String> preferences) {
        this.displayName = displayName;
        this.grade = grade;
        this.weight = weight;
        this.initialAbilities = initialAbilities;
        this.laterRewards = laterRewards;
        this.preferences = preferences;
    }

    /**
     * Built from the constant name, so SCRIBE_OF_HEAVEN gives "scribe_of_heaven". Locale.ROOT
     * keeps the lowercasing the same whatever the server locale, which matters for the letter I.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String displayName() {
        return displayName;
    }

    public Grade grade() {
        return grade;
    }

    public double weight() {
        return weight;
    }

    /**
     * The lists come from List.of, which is unmodifiable, so callers cannot change the catalogue
     * through these accessors.
     */
    public List<String> initialAbilities() {
        return initialAbilities;
    }

    public List<String> laterRewards() {
        return laterRewards;
    }

    public List<String> preferences() {
        return preferences;
    }

    public Messages messages() {
        return MESSAGES;
    }

    /**
     * Puts text into id form: trim, lowercase, then spaces and hyphens become underscores. For
     * example, " Demon-like Judge of Fire " becomes "demon_like_judge_of_fire". Null gives the
     * empty string. Apostrophes are kept, so "Goryeo's First Sword" normalizes to
     * "goryeo's_first_sword", which is no id; that entry is found by its display name instead.
     */
    public static String normalize(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    public static Optional<NpcConstellation> byIdOrName(String raw) {
        // Null or whitespace-only input returns empty without scanning the table.
        if (raw == null || raw.isBlank()) return Optional.empty();
        String key = normalize(raw);
        for (NpcConstellation value : values()) {
            // Linear scan in declaration order, where the first match wins. The display name is
            // compared with the trimmed raw text, not with the normalized key, so it still catches
            // names whose punctuation normalize cannot turn into an id.
            if (value.id().equals(key) || value.displayName.equalsIgnoreCase(raw.trim())) return Optional.of(value);
        }
        return Optional.empty();
    }

    /**
     * The tier of a Constellation, each with the label shown to players.
     */
    public enum Grade {
        HISTORICAL("Historical-grade"), NARRATIVE("Narrative-grade"), MYTH("Myth-grade");

        private final String display;

        Grade(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }
    }

    /**
     * Reaction lines grouped by situation: general, combat, low health, victory and failure.
     */
    public record Messages(List<String> general, List<String> combat, List<String> lowHp, List<String> victory,
                           List<String> failure) {
    }
}
