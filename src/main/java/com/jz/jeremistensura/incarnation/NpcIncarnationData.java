/*
 * Holds the fixed tables and helpers behind NPC incarnation: per-class stat multipliers,
 * hand-authored presets, personalities, name/race/skin pools, and grade-based rules for EP,
 * resistances and divine ki. A caller may try randomCustomPreset, which rolls a chance and then
 * picks among presets that supportsScenario accepts for the grade, scope and wandering flag.
 * Otherwise the caller can combine a random class, personality, name, race and skin with
 * baseEpFor. Shared state is limited to enum constants and lists built with List.of, and each
 * random choice draws from a RandomSource the caller passes in. The string parsers fall back to
 * defaults rather than throwing.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.util.RandomSource;

/**
 * Pure data helpers for the fixed NPC incarnation rules.
 */
public final class NpcIncarnationData {
    /**
     * Never instantiated; every member is static or nested.
     */
    private NpcIncarnationData() {}

    /**
     * Tells where a scenario applies; supportsScenario and randomCustomPreset compare against
     * these values, and display gives the player-facing label.
     */
    public enum ScenarioScope {
        PERSONAL,
        GLOBAL,
        REGIONAL;

        public String display() {
            // The switch covers all three constants with no default, so adding a constant without
            // a case here fails to compile.
            return switch (this) {
                case PERSONAL -> "Personal Scenario";
                case GLOBAL -> "Global Scenario";
                case REGIONAL -> "Regional Scenario";
            };
        }
    }

    /**
     * Each class carries multipliers on health, damage and speed plus a kit label; baseEpFor reads
     * only damageScale, e.g. MAGE at 1.55 multiplies the EP roll by 0.85 + 0.155 = 1.005.
     */
    public enum IncarnationClass {
        WARRIOR(0.95, 1.15, 0.85, "balanced melee kit"),
        ASSASSIN(0.80, 1.35, 1.20, "dash/backstab kit"),
        MAGE(0.70, 1.55, 0.80, "ranged magic kit"),
        TANK(1.60, 0.85, 0.65, "taunt/guard kit"),
        HEALER(0.85, 0.65, 0.75, "ally healing / boss-smite kit"),
        ARCHER(0.80, 1.05, 1.00, "ranged arrow kit"),
        BERSERKER(1.15, 1.45, 0.90, "low-health burst kit"),
        SUMMONER(0.90, 0.75, 0.80, "greater elemental summoning kit"),
        SPELLBLADE(1.05, 1.25, 1.05, "blade and lightning spell combo kit"),
        SUPPORTER(0.90, 0.80, 0.90, "buff/debuff kit");

        /**
         * Scales cluster around 1.0; TANK has the largest health scale at 1.60 and HEALER the
         * smallest damage scale at 0.65.
         */
        public final double healthScale;
        public final double damageScale;
        public final double speedScale;
        public final String kitDescription;

        IncarnationClass(double healthScale, double damageScale, double speedScale, String kitDescription) {
            this.healthScale = healthScale;
            this.damageScale = damageScale;
            this.speedScale = speedScale;
            this.kitDescription = kitDescription;
        }

        /**
         * Uniform over all ten classes in declaration order, consuming one bounded int from the
         * given source.
         */
        public static IncarnationClass random(RandomSource random) {
            IncarnationClass[] values = values();
            return values[random.nextInt(values.length)];
        }

        /**
         * Case-insensitive lookup by constant name: "mage" and "MaGe" both give MAGE, while null,
         * blank or unknown text such as "wizard" gives WARRIOR, so this never throws.
         */
        public static IncarnationClass parse(String raw) {
            if (raw == null || raw.isBlank()) return WARRIOR;
            try {
                return IncarnationClass.valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return WARRIOR;
            }
        }
    }

    /**
     * Hand-authored incarnations with fixed stats, class, personality, sponsor and skill lists;
     * the constant name is separate from the id string that byId matches.
     */
    public enum CustomPreset {
        /**
         * Arguments in order: id, display name, skin name, race name, ep, hp, shp, class,
         * personality, sponsor id, defensive skill ids, unique skill ids.
         */
        JEREMI3639_DEFENDER(
                "ashveil_defender",
                "Ashveil_",
                "ashveil_",
                "Spirit Skeleton",
                1_000_000.0,
                520.0,
                3_200.0,
                IncarnationClass.TANK,
                Personality.LOYAL_DEFENDER,
                "defense_master",
                List.of(
                        "tensura:physical_attack_resistance",
                        "tensura:spiritual_attack_resistance"
                ),
                List.of("tensura:curse")
        ),
        /**
         * The only preset for which summonsSponsorAtLowHp and trueHero return true.
         */
        JEREMI3639_BERSERKER(
                "ashveil_berserker",
                "Ashveil",
                "ashveil",
                "Divine Human (True Hero)",
                2_500_000.0,
                980.0,
                6_000.0,
                IncarnationClass.BERSERKER,
                Personality.BOSS_HUNTER,
                "abyssal_black_flame_dragon",
                List.of(
                        "tensura:physical_attack_nullification",
                        "tensura:spiritual_attack_nullification"
                ),
                List.of(
                        "tensura:survivor",
                        "tensura:berserker",
                        "tensura:hero_haki",
                        "tensura:sacred_haki",
                        "tensura:divine_ki_release"
                )
        ),
        /**
         * Its race "Divine Fish" and its hp 1040 and shp 6140 match the "divine fish" row in
         * raceBaseStats.
         */
        ARCHELONIV(
                "tidebrook",
                "tidebrook",
                "tidebrook",
                "Divine Fish",
                2_400_000.0,
                1040.0,
                6_140.0,
                IncarnationClass.SUMMONER,
                Personality.OPPORTUNIST,
                "demon_like_judge_of_fire",
                List.of(
                        "tensura:physical_attack_resistance",
                        "tensura:magic_resistance",
                        "tensura:spiritual_attack_resistance"
                ),
                List.of(
                        "tensura:summon_greater_elemental",
                        "tensura:divine_ki_release",
                        "tensura:water_breathing"
                )
        ),
        DUCK912(
                "mossfern",
                "Mossfern",
                "mossfern",
                "Divine Human",
                2_000_000.0,
                980.0,
                6_000.0,
                IncarnationClass.HEALER,
                Personality.LOYAL_DEFENDER,
                "guam_divine_doctor",
                List.of(
                        "tensura:physical_attack_resistance",
                        "tensura:poison_resistance"
                ),
                List.of(
                        "tensura:healer",
                        "tensura:hero_haki",
                        "tensura:divine_ki_release"
                )
        ),
        /**
         * An empty defensive list is given as List.of(), so the field is empty rather than null.
         */
        JACKARIF(
                "ironpike",
                "IronPike",
                "ironpike",
                "Divine Beast",
                2_900_000.0,
                1_180.0,
                7_940.0,
                IncarnationClass.ASSASSIN,
                Personality.BOSS_HUNTER,
                "prisoner_of_the_golden_headband",
                List.of(),
                List.of(
                        "tensura:divine_ki_release",
                        "tensura:beast_transformation",
                        "tensura:godwolf_sense"
                )
        ),
        /**
         * Its race name lacks "divine", yet divineRace still returns true for it through an
         * explicit identity check.
         */
        NIXILYY(
                "quillwisp",
                "Quillwisp",
                "quillwisp",
                "Spellblade Incarnation",
                2_711_000.0,
                940.0,
                5_800.0,
                IncarnationClass.SPELLBLADE,
                Personality.LOYAL_DEFENDER,
                "lightning_throne",
                List.of("tensura:magic_resistance"),
                List.of("tensura:divine_ki_release", "tensura:lightning_magic")
        ),
        SACRIFICED_SHADOW(
                "hollow_lantern",
                "HollowLantern",
                "hollow_lantern",
                "Divine Fish",
                2_670_000.0,
                1_040.0,
                6_140.0,
                IncarnationClass.SUPPORTER,
                Personality.SPONSOR_FANATIC,
                "the_shade_of_the_radiant",
                List.of(
                        "tensura:physical_attack_resistance",
                        "tensura:magic_resistance",
                        "tensura:spiritual_attack_resistance"
                ),
                List.of("tensura:divine_ki_release", "tensura:water_breathing")
        ),
        K0R0SUK3(
                "v4ndr1x",
                "V4NDR1X",
                "v4ndr1x",
                "Divine Dragon",
                2_000_000.0,
                960.0,
                6_100.0,
                IncarnationClass.MAGE,
                Personality.BETRAYER,
                "abyssal_black_flame_dragon",
                List.of(
                        "tensura:physical_attack_resistance",
                        "tensura:magic_resistance",
                        "tensura:spiritual_attack_resistance"
                ),
                List.of(
                        "tensura:divine_ki_release",
                        "tensura:dragon_skin",
                        "tensura:flame_breath",
                        "tensura:ice_breath",
                        "tensura:thunder_breath"
                )
        ),
        DUSTELYSIAN(
                "emberquay",
                "EmberQuay",
                "emberquay",
                "Otherworlder",
                2_200_000.0,
                920.0,
                5_600.0,
                IncarnationClass.WARRIOR,
                Personality.BOSS_HUNTER,
                "maritime_war_god",
                List.of(
                        "tensura:physical_attack_resistance",
                        "tensura:spiritual_attack_resistance"
                ),
                List.of("jeremis_tensura:judgement")
        ),
        /**
         * One of five presets flagged by authoredExactStats, and the only one for which
         * combatFlight returns true.
         */
        ALOOFLIME171101(
                "coldbrass204",
                "ColdBrass204",
                "coldbrass204",
                "True Dragonewt",
                1_000_000.0,
                500.0,
                2_500.0,
                IncarnationClass.SPELLBLADE,
                Personality.BOSS_HUNTER,
                "abyssal_black_flame_dragon",
                List.of(
                        "tensura:spiritual_attack_resistance",
                        "tensura:gravity_attack_resistance",
                        "tensura:magic_resistance",
                        "tensura:physical_attack_nullification",
                        "tensura:spatial_attack_nullification"
                ),
                List.of(
                        "tensura:ultraspeed_regeneration",
                        "tensura:dragon_skin",
                        "tensura:multilayer_barrier",
                        "tensura:severer",
                        "tensura:darkness_cannon"
                )
        ),
        /**
         * Carries the highest ep of any preset at 20,000,000, and authoredAttackDamage gives 50.0
         * for it.
         */
        MATEJ1002(
                "orvalt5150",
                "Orvalt5150",
                "orvalt5150",
                "Player",
                20_000_000.0,
                5_000.0,
                10_000.0,
                IncarnationClass.SPELLBLADE,
                Personality.BOSS_HUNTER,
                "scribe_of_heaven",
                List.of(
                        "tensura:holy_attack_resistance",
                        "tensura:magic_resistance",
                        "tensura:thermal_fluctuation_resistance",
                        "tensura:physical_attack_nullification",
                        "tensura:spiritual_attack_nullification"
                ),
                List.of("tensura:gluttony", "tensura:wrath")
        ),
        /**
         * supportsScenario returns the wandering flag alone for this preset, ignoring grade and
         * scope.
         */
        SAKAI_FUSHIGURO(
                "kuro_amaya",
                "Kuro_Amaya",
                "kuro_amaya",
                "Player",
                694_200.0,
                5_000.0,
                5_000.0,
                IncarnationClass.SPELLBLADE,
                Personality.SPONSOR_FANATIC,
                "prisoner_of_the_golden_headband",
                List.of(
                        "tensura:corrosion_resistance",
                        "tensura:flame_attack_resistance",
                        "tensura:holy_attack_resistance",
                        "tensura:magic_nullification",
                        "tensura:spiritual_attack_nullification"
                ),
                List.of(
                        "jeremis_tensura:stab",
                        "jeremis_tensura:electrification",
                        "tensura:ultraspeed_regeneration",
                        "tensura:black_flame",
                        "tensura:chant_annulment",
                        "tensura:demon_lord_haki",
                        "tensura:magic_jamming",
                        "tensura:multilayer_barrier",
                        "tensura:steel_strength",
                        "tensura:divine_ki_release"
                )
        ),
        /**
         * supportsScenario returns false for this preset in every case, so randomCustomPreset
         * never picks it; byId can still find it.
         */
        THE_SMERF_LORD(
                "the_brine_baron",
                "TheBrineBaron",
                "the_brine_baron",
                "Apostle of Beer",
                100_000.0,
                50.0,
                150.0,
                IncarnationClass.TANK,
                Personality.LOYAL_DEFENDER,
                "defense_master",
                List.of(
                        "tensura:physical_attack_resistance",
                        "tensura:magic_resistance",
                        "tensura:flame_attack_resistance",
                        "tensura:abnormal_condition_nullification",
                        "tensura:corrosion_nullification"
                ),
                List.of("tensura:engorger", "tensura:strengthen_body")
        ),
        /**
         * Needs a wandering spawn, or grade B or later with GLOBAL scope, to qualify for a random
         * scenario draw.
         */
        LUMIXOCTO(
                "velnoctra",
                "Velnoctra",
                "velnoctra",
                "Vampire Lord",
                400_000.0,
                500.0,
                2_500.0,
                IncarnationClass.ASSASSIN,
                Personality.BOSS_HUNTER,
                "",
                List.of(
                        "tensura:physical_attack_resistance",
                        "tensura:pain_resistance",
                        "tensura:poison_resistance",
                        "tensura:pain_nullification",
                        "tensura:paralysis_nullification"
                ),
                List.of(
                        "tensura:infinity_prison",
                        "tensura:murderer"
                )
        ),
        /**
         * This and the following preset fall through to the final check in supportsScenario and
         * are excluded there, so only byId reaches them.
         */
        KYRGIOS(
                "kyrgios",
                "Kyrgios Rodgraim",
                "kyrgios",
                "Tiny Human",
                2_000_000.0,
                2_000.0,
                10_000.0,
                IncarnationClass.SPELLBLADE,
                Personality.BOSS_HUNTER,
                "",
                List.of(),
                List.of("jeremis_tensura:electrification")
        ),
        THEATRE_MASTER(
                "theatre_master",
                "Master of the Theatre",
                "theatre_master",
                "Human",
                1_000_000.0,
                650.0,
                3_200.0,
                IncarnationClass.MAGE,
                Personality.BOSS_HUNTER,
                "",
                List.of(
                        "tensura:magic_resistance",
                        "tensura:spiritual_attack_resistance"
                ),
                List.of(
                        "tensura:thought_acceleration",
                        "tensura:spiritual_attack",
                        "tensura:mental_domination"
                )
        );

        /**
         * Lookup key for byId; all sixteen ids are distinct, lowercase, and use underscores rather
         * than spaces or hyphens.
         */
        public final String id;
        public final String displayName;
        public final String skinName;
        public final String raceName;
        /**
         * ep, hp and shp are stored as written and are not derived from the class scales.
         */
        public final double ep;
        public final double hp;
        public final double shp;
        public final IncarnationClass clazz;
        public final Personality personality;
        public final String sponsorId;
        /**
         * Built with List.of, so both skill lists are immutable; they hold namespaced skill ids as
         * plain strings, with no lookup here.
         */
        public final List<String> defensiveSkills;
        public final List<String> uniqueSkills;

        CustomPreset(String id, String displayName, String skinName, String raceName,
                     double ep, double hp, double shp, IncarnationClass clazz,
                     Personality personality, String sponsorId,
                     List<String> defensiveSkills, List<String> uniqueSkills) {
            this.id = id;
            this.displayName = displayName;
            this.skinName = skinName;
            this.raceName = raceName;
            this.ep = ep;
            this.hp = hp;
            this.shp = shp;
            this.clazz = clazz;
            this.personality = personality;
            this.sponsorId = sponsorId;
            this.defensiveSkills = defensiveSkills;
            this.uniqueSkills = uniqueSkills;
        }

        /**
         * Lowercases the input and turns '-' and ' ' into '_', then returns the first preset in
         * declaration order whose id equals the result or whose lowercased display name does. For
         * example, "Hollow-Lantern" becomes "hollow_lantern" and matches an id, and "Ashveil"
         * matches the berserker's display name while "Ashveil_" finds the defender. The display
         * name is only lowercased, so a display name that contains a space cannot equal the
         * normalized input; such presets are found by id. Null or blank input gives empty.
         */
        public static Optional<CustomPreset> byId(String raw) {
            if (raw == null || raw.isBlank()) return Optional.empty();
            String normalized = raw.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            for (CustomPreset preset : values()) {
                if (preset.id.equals(normalized)
                        || preset.displayName.toLowerCase(Locale.ROOT).equals(normalized)) {
                    return Optional.of(preset);
                }
            }
            return Optional.empty();
        }

        /**
         * True only for the berserker preset; trueHero applies the same test, so the two flags
         * always agree.
         */
        public boolean summonsSponsorAtLowHp() {
            return this == JEREMI3639_BERSERKER;
        }

        public boolean trueHero() {
            return this == JEREMI3639_BERSERKER;
        }

        /**
         * Case-insensitive substring test on the race name, e.g. "Divine Human (True Hero)" gives
         * true and "Vampire Lord" gives false; the preset whose race is "Spellblade Incarnation"
         * is added by identity.
         */
        public boolean divineRace() {
            return raceName.toLowerCase(Locale.ROOT).contains("divine") || this == NIXILYY;
        }

        /**
         * 500,000 for the ashveil_defender preset and 1,000,000 for every other one, independent
         * of the ep field.
         */
        public double raceMagicules() {
            return this == JEREMI3639_DEFENDER ? 500_000.0 : 1_000_000.0;
        }

        /**
         * True for exactly five presets, chosen by identity rather than by any field value.
         */
        public boolean authoredExactStats() {
            return this == CustomPreset.ALOOFLIME171101
                    || this == CustomPreset.MATEJ1002
                    || this == CustomPreset.SAKAI_FUSHIGURO
                    || this == CustomPreset.THE_SMERF_LORD
                    || this == CustomPreset.LUMIXOCTO;
        }

        /**
         * Three presets get a fixed positive damage, and every other preset gets -1.0, so a
         * negative result marks the absence of an authored value.
         */
        public double authoredAttackDamage() {
            return switch (this) {
                case MATEJ1002 -> 50.0;
                case SAKAI_FUSHIGURO -> 1.0;
                case THE_SMERF_LORD -> 1.0;
                default -> -1.0;
            };
        }

        /**
         * Zero for every preset except two, which deal 100.0 and 10.0 true damage per hit.
         */
        public double trueDamagePerHit() {
            return switch (this) {
                case SAKAI_FUSHIGURO -> 100.0;
                case THE_SMERF_LORD -> 10.0;
                default -> 0.0;
            };
        }

        public boolean appliesMagiculePoison() {
            return this == THE_SMERF_LORD;
        }

        public boolean combatFlight() {
            return this == ALOOFLIME171101;
        }

        /**
         * Decides whether a preset may appear in a random scenario draw. The branches run in
         * order, so the two presets tested first return before a null grade is replaced with B.
         * Java binds && tighter than ||, so each middle branch reads wandering || (grade high
         * enough && scope fits). A wandering spawn therefore always qualifies, and otherwise both
         * the grade and the scope must pass. Grade comparisons use Grade's declaration order.
         */
        public boolean supportsScenario(WorldScenarioManager.Grade grade, ScenarioScope scope, boolean wandering) {
            if (this == THE_SMERF_LORD) return false;
            if (this == SAKAI_FUSHIGURO) return wandering;
            WorldScenarioManager.Grade actual = grade == null ? WorldScenarioManager.Grade.B : grade;
            if (this == ALOOFLIME171101) {
                // Example: with wandering false, grade NARRATIVE and scope REGIONAL, the result is
                // false because the scope test fails even though the grade passes.
                return wandering || actual.ordinal() >= WorldScenarioManager.Grade.NARRATIVE.ordinal()
                        && scope == ScenarioScope.GLOBAL;
            }
            if (this == MATEJ1002) {
                return wandering || actual.ordinal() >= WorldScenarioManager.Grade.A.ordinal()
                        && (scope == ScenarioScope.GLOBAL || scope == ScenarioScope.REGIONAL);
            }
            if (this == LUMIXOCTO) {
                return wandering || actual.ordinal() >= WorldScenarioManager.Grade.B.ordinal()
                        && scope == ScenarioScope.GLOBAL;
            }
            // Any preset not handled above qualifies for every grade, scope and wandering flag,
            // except the last two declared, which never qualify.
            return this != KYRGIOS && this != THEATRE_MASTER;
        }

        /**
         * Builds a fresh mutable list on each call, with one id per preset (sixteen) in
         * declaration order.
         */
        public static List<String> ids() {
            ArrayList<String> ids = new ArrayList<>();
            for (CustomPreset preset : values()) ids.add(preset.id);
            return ids;
        }
    }

    /**
     * Base attribute values for a race; they are only constructed here, not applied.
     */
    public record RaceBaseStats(double maxHealth, double maxSpiritualHealth, double attack,
                                double attackSpeed, double knockbackResistance, double movementSpeed,
                                double maxAura, double maxMagicules) {
    }

    /**
     * Trims and lowercases before matching, so " Divine Fish " works. Only two race names have
     * rows, and the RACES pool contains neither; null or any other name gives empty.
     */
    public static Optional<RaceBaseStats> raceBaseStats(String raceName) {
        if (raceName == null) return Optional.empty();
        return switch (raceName.trim().toLowerCase(Locale.ROOT)) {
            // Health and spiritual health here equal the hp and shp of both presets whose race is
            // "Divine Fish".
            case "divine fish" -> Optional.of(new RaceBaseStats(
                    1040.0, 6140.0, 3.0, 0.7,
                    0.2, 0.1, 1_000_000.0, 1_000_000.0
            ));
            // Health and spiritual health match the hp and shp of the preset whose race is "Divine
            // Dragon".
            case "divine dragon" -> Optional.of(new RaceBaseStats(
                    960.0, 6100.0, 5.0, 0.7,
                    0.5, 0.1, 1_000_000.0, 1_000_000.0
            ));
            default -> Optional.empty();
        };
    }

    /**
     * Draws from the caller's source in two steps: a chance roll, then a uniform pick among
     * presets for which supportsScenario holds with these arguments. Returns empty for a null
     * source, a failed roll or no eligible preset.
     */
    public static Optional<CustomPreset> randomCustomPreset(WorldScenarioManager.Grade grade,
                                                            ScenarioScope scope, boolean wandering,
                                                            RandomSource random) {
        if (random == null) return Optional.empty();
        // 16% for grade B or any grade declared after it, else 8%; a null grade takes the 8%
        // branch here, even though supportsScenario treats null as B.
        double chance = grade != null && grade.ordinal() >= WorldScenarioManager.Grade.B.ordinal() ? 0.16 : 0.08;
        // nextDouble lies in [0, 1), so with chance 0.16 a roll of 0.10 continues and a roll of
        // 0.16 or above stops.
        if (random.nextDouble() >= chance) return Optional.empty();
        // Filtering happens only after a successful roll, and the eligible set is rebuilt on every
        // call.
        CustomPreset[] values = Arrays.stream(CustomPreset.values())
                .filter(value -> value.supportsScenario(grade, scope, wandering))
                .toArray(CustomPreset[]::new);
        if (values.length == 0) return Optional.empty();
        // Example: with three eligible presets, nextInt(3) gives index 0, 1 or 2, taken in
        // declaration order.
        return Optional.of(values[random.nextInt(values.length)]);
    }

    // =============== PERSONALITY ===============

    public enum Personality {
        /**
         * Behaviour tag for an incarnation; within this class only mayBetray interprets it.
         */
        LOYAL_DEFENDER,
        BOSS_HUNTER,
        COWARD,
        LAST_HIT_THIEF,
        BETRAYER,
        SPONSOR_FANATIC,
        OPPORTUNIST;

        /**
         * Uniform over the seven values.
         */
        public static Personality random(RandomSource random) {
            Personality[] v = values();
            return v[random.nextInt(v.length)];
        }

        /**
         * Case-insensitive name lookup like IncarnationClass.parse, but null, blank or unknown
         * input falls back to BOSS_HUNTER.
         */
        public static Personality parse(String raw) {
            if (raw == null || raw.isBlank()) return BOSS_HUNTER;
            try { return Personality.valueOf(raw.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { return BOSS_HUNTER; }
        }

        /**
         * True for three of the seven values; LOYAL_DEFENDER, BOSS_HUNTER, COWARD and
         * SPONSOR_FANATIC give false.
         */
        public boolean mayBetray() {
            return this == BETRAYER || this == LAST_HIT_THIEF || this == OPPORTUNIST;
        }
    }

    // =============== DATA POOLS ===============

    public static final List<String> NAMES = List.of(
            "Kim Minjae", "Han Seojun", "Yoo Sangmin", "Lee Haneul", "Park Jiwoo",
            "Arthur Voss", "Lena Storm", "Riku Amane", "Mira Vale", "Noah Kestrel",
            "Akira Sato", "Sofia Nacht", "Elias Crow", "Yuna Mirei", "Kaito Ren",
            "Maya Thorn", "Theo Ash", "Nari Moon", "Raven Holt", "Iris Vale"
    );

    /**
     * Pools for randomly generated incarnations: NAMES has twenty entries, RACES ten and
     * SKIN_NAMES sixteen, all immutable List.of lists.
     */
    public static final List<String> RACES = List.of(
            "Human", "Ogre", "Majin", "Dwarf", "Elf",
            "Dragonewt", "Wight", "Dokkaebi", "Vampire", "Otherworlder"
    );

    public static final List<String> SKIN_NAMES = List.of(
            "Steve", "Alex", "Noob", "Herobrine", "Technoblade", "Dream",
            "Sapnap", "GeorgeNotFound", "TommyInnit", "Ranboo", "Tubbo",
            "Philza", "CaptainSparklez", "Grian", "MumboJumbo", "SmallishBeans"
    );

    /**
     * Each picker returns a uniform entry by drawing one int bounded by its pool's size.
     */
    public static String randomName(RandomSource random) { return NAMES.get(random.nextInt(NAMES.size())); }
    public static String randomRace(RandomSource random) { return RACES.get(random.nextInt(RACES.size())); }
    public static String randomSkinName(RandomSource random) { return SKIN_NAMES.get(random.nextInt(SKIN_NAMES.size())); }

    // =============== EP ===============

    public static double baseEpFor(WorldScenarioManager.Grade grade, IncarnationClass clazz, RandomSource random) {
        // Rolls EP uniformly between the grade's bounds, then scales it by class. A null grade
        // throws at the switch, and grades not listed fall to the 25,000 to 100,000 default.
        double min;
        double max;
        switch (grade) {
            case F -> { min = 10_000.0; max = 75_000.0; }
            case D -> { min = 75_000.0; max = 250_000.0; }
            case C -> { min = 250_000.0; max = 750_000.0; }
            case B -> { min = 750_000.0; max = 1_500_000.0; }
            case A -> { min = 1_500_000.0; max = 3_000_000.0; }
            case S -> { min = 3_000_000.0; max = 6_000_000.0; }
            case HISTORICAL -> { min = 5_000_000.0; max = 9_000_000.0; }
            case NARRATIVE -> { min = 10_000_000.0; max = 20_000_000.0; }
            case MYTHICAL -> { min = 25_000_000.0; max = 45_000_000.0; }
            default -> { min = 25_000.0; max = 100_000.0; }
        }
        // nextDouble lies in [0, 1), so the roll lies in [min, max).
        double roll = min + random.nextDouble() * (max - min);
        // The multiplier 0.85 + damageScale × 0.10 runs from 0.915 for HEALER to 1.005 for MAGE,
        // and the result never drops below 1,000,000. Grade C tops out at 750,000 × 1.005 =
        // 753,750, so grades F, D and C and the default always return exactly 1,000,000. Example:
        // grade B with a roll of 1,200,000 for WARRIOR (1.15) gives 1,200,000 × 0.965 = 1,158,000.
        return Math.max(1_000_000.0, roll * (0.85 + clazz.damageScale * 0.10));
    }

    /**
     * Delegates to Grade.parse and uses C whenever that yields no grade.
     */
    public static WorldScenarioManager.Grade gradeFromString(String raw) {
        return WorldScenarioManager.Grade.parse(raw).orElse(WorldScenarioManager.Grade.C);
    }

    /**
     * Null gives false; otherwise true for B and every grade declared after it.
     */
    public static boolean canJoinScenario(WorldScenarioManager.Grade grade) {
        return grade != null && grade.ordinal() >= WorldScenarioManager.Grade.B.ordinal();
    }

    /**
     * Only the three grades named here get random resistances (1, 2 and 3); every other grade gets
     * 0, and so does null, because the tests use ==.
     */
    public static int randomResistanceCount(WorldScenarioManager.Grade grade) {
        if (grade == WorldScenarioManager.Grade.HISTORICAL) return 1;
        if (grade == WorldScenarioManager.Grade.NARRATIVE) return 2;
        if (grade == WorldScenarioManager.Grade.MYTHICAL) return 3;
        return 0;
    }

    /**
     * Only MYTHICAL gets nullifications (2); every other grade, and null, gets 0.
     */
    public static int randomNullificationCount(WorldScenarioManager.Grade grade) {
        if (grade == WorldScenarioManager.Grade.MYTHICAL) return 2;
        return 0;
    }

    /**
     * Decided by grade alone: true for NARRATIVE or any grade declared after it, and false for
     * null.
     */
    public static boolean shouldHaveDivineKi(WorldScenarioManager.Grade grade, double ep) {
        return grade != null && grade.ordinal() >= WorldScenarioManager.Grade.NARRATIVE.ordinal();
    }
}
