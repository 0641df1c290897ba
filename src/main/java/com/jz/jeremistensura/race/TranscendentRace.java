/*
 * Defines seven player races, one per Transcendent stage, each built from a Stage constant that
 * supplies its name, description, health, spiritual health, magicule, aura and the EP needed to
 * leave it. The constructor turns the stage's health values into attribute modifiers and wraps the
 * stage in a fixed-value config, and the race getters hand the same numbers to the race system.
 * When a stage is set or evolved into, its intrinsic skills are learned and TranscendenceManager
 * and PlayerRaceStats are told, and server ticks drive both, the heavier work once every 20 ticks.
 * Evolution moves one stage at a time through race(int), with Constellation and Demon King offered
 * beside the next stage until the seventh.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Player-facing Transcendent races, one per {@link Stage}. Each race carries its stage's name, base stats,
 * progression and evolution rules; PlayerRaceStats is applied when a stage is reached.
 */
public final class TranscendentRace extends DefaultRace {
    /**
     * Each constant's number is its 1-based position, and requiredEp is the EP target for evolving
     * out of that stage rather than for entering it.
     */
    public enum Stage {
        FIRST(1, "first_stage_transcendent", "1st-stage Transcendent", 2_000, 4_000, 1_000_000, 1_000_000, 2_000_000,
                "The first Transcendent stage: divine, two metres tall, and beyond ordinary Player limits."),
        SECOND(2, "second_stage_transcendent", "2nd-stage Transcendent", 5_000, 6_000, 1_500_000, 1_500_000, 3_000_000,
                "The second Transcendent stage, with a greatly strengthened physical and spiritual vessel."),
        THIRD(3, "third_stage_transcendent", "3rd-stage Transcendent", 6_000, 8_000, 5_000_000, 5_000_000, 10_000_000,
                "The third Transcendent stage. Unlocks Transcendence authority level 1."),
        FOURTH(4, "fourth_stage_transcendent", "4th-stage Transcendent", 7_500, 10_000, 10_000_000, 10_000_000, 20_000_000,
                "The fourth Transcendent stage, reached by mastering the first authority cycle."),
        FIFTH(5, "fifth_stage_transcendent", "5th-stage Transcendent", 10_000, 12_000, 30_000_000, 30_000_000, 60_000_000,
                "The fifth Transcendent stage. Raises Transcendence authority to level 2."),
        SIXTH(6, "sixth_stage_transcendent", "6th-stage Transcendent", 12_000, 15_000, 50_000_000, 50_000_000, 100_000_000,
                "The sixth Transcendent stage, one mastery cycle from the final threshold."),
        SEVENTH(7, "seventh_stage_transcendent", "7th-stage Transcendent", 15_000, 20_000, 100_000_000, 100_000_000, 200_000_000,
                "The final Transcendent stage. Unlocks authority level 3 and Breaking the Sky training, and can no longer choose a cosmic race.");

        /**
         * Must match the cases in race(int); neighbouring stages are found by adding or
         * subtracting one from this value.
         */
        private final int number;
        private final String registryPath;
        private final String display;
        private final double hp;
        private final double shp;
        private final double magicule;
        private final double aura;
        private final double requiredEp;
        private final String description;

        Stage(int number, String registryPath, String display, double hp, double shp, double magicule, double aura,
              double requiredEp, String description) {
            this.number = number;
            this.registryPath = registryPath;
            this.display = display;
            this.hp = hp;
            this.shp = shp;
            this.magicule = magicule;
            this.aura = aura;
            this.requiredEp = requiredEp;
            this.description = description;
        }

        public int number() {
            return number;
        }

        public String registryPath() {
            return registryPath;
        }

        public String display() {
            return display;
        }

        public double hp() {
            return hp;
        }

        public double shp() {
            return shp;
        }

        public double magicule() {
            return magicule;
        }

        public double aura() {
            return aura;
        }

        public double requiredEp() {
            return requiredEp;
        }

        public String description() {
            return description;
        }
    }

    private final Stage stage;
    private final RaceConfig.Default config;

    /**
     * One instance exists per Stage; every stat it reports is read from that stage, so changing a
     * Stage constant changes the race.
     */
    public TranscendentRace(Stage stage) {
        super(ManasRace.Difficulty.INTERMEDIATE);
        this.stage = stage;
        this.config = new StageConfig(stage);
        // This local ResourceLocation shadows the config field; both modifiers share this id but
        // target different attributes.
        ResourceLocation config = id("race_" + stage.registryPath());
        // Adds the stage total minus 20 on top of the attribute's base, e.g. FIRST adds 2000 - 20
        // = 1980.
        this.addAttributeModifier(Attributes.MAX_HEALTH, config, stage.hp() - 20.0,
                AttributeModifier.Operation.ADD_VALUE);
        // Clamped at zero so the modifier never subtracts; for FIRST it adds 4000 - 20 = 3980.
        this.addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, config,
                Math.max(0.0, stage.shp() - 20.0), AttributeModifier.Operation.ADD_VALUE);
    }

    public Stage stage() {
        return stage;
    }

    public RaceConfig.Default getDefaultConfig() {
        return config;
    }

    /**
     * Minimum and maximum are equal, so every holder of a stage gets exactly its value, e.g.
     * 1,000,000 magicule at FIRST.
     */
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(stage.magicule(), stage.magicule());
    }

    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(stage.aura(), stage.aura());
    }

    public MutableComponent getName() {
        return Component.literal(stage.display());
    }

    public MutableComponent getRaceDescription() {
        return Component.literal(stage.description());
    }

    public ResourceLocation getRaceIcon() {
        return id("textures/skill/intrinsic/transcendence.png");
    }

    /**
     * Builds a new list on each call: Divine Ki Release at every stage, and Transcendence from the
     * third stage on.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        ArrayList<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
        if (stage.number() >= 3) skills.add(ModSkills.TRANSCENDENCE.get());
        return skills;
    }

    /**
     * Skills are learned for any entity, but stage handling and stat application run only for
     * server players, onStageReached before PlayerRaceStats.apply.
     */
    public void onRaceSet(ManasRaceInstance raceInstance, LivingEntity entity) {
        super.onRaceSet(raceInstance, entity);
        this.learnIntrinsicSkills(raceInstance, entity);
        if (entity instanceof ServerPlayer player) {
            TranscendenceManager.onStageReached(player, stage);
            PlayerRaceStats.apply(player);
        }
    }

    /**
     * Acts on the race being evolved into, not on this one; if the new race is not Transcendent,
     * such as Constellation or Demon King, only the super handling runs.
     */
    public void onRaceEvolution(ManasRaceInstance oldRace, LivingEntity entity, ManasRaceInstance newRace) {
        super.onRaceEvolution(oldRace, entity, newRace);
        if (!(newRace.getRace() instanceof TranscendentRace transcendent)) return;
        transcendent.learnIntrinsicSkills(newRace, entity);
        if (entity instanceof ServerPlayer player) {
            TranscendenceManager.onStageReached(player, transcendent.stage());
            PlayerRaceStats.apply(player);
        }
    }

    public boolean canTick(ManasRaceInstance raceInstance, LivingEntity entity) {
        return entity instanceof ServerPlayer;
    }

    /**
     * Sprint is updated every server tick, while stat and Transcendence ticks run when tickCount
     * is a multiple of 20, once a second at the normal 20 ticks per second.
     */
    public void onTick(ManasRaceInstance raceInstance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        PlayerRaceStats.updateSprint(player);
        if (player.tickCount % 20 == 0) {
            PlayerRaceStats.tick(player);
            TranscendenceManager.tick(player);
        }
    }

    /**
     * Returns nothing for a null entity, when the player-race game rule is off, or at the seventh
     * stage; otherwise the next stage comes first, e.g. THIRD offers FOURTH, Constellation and
     * Demon King.
     */
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity entity) {
        if (entity == null || !entity.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)
                || stage == Stage.SEVENTH) return List.of();
        return List.of(race(stage.number() + 1), ModRaces.CONSTELLATION.get(), ModRaces.DEMON_KING.get());
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity entity) {
        // The first stage steps back to the Player race; later stages step back one stage.
        return List.of(stage == Stage.FIRST ? ModRaces.PLAYER.get() : race(stage.number() - 1));
    }

    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity entity) {
        // Null at the seventh stage, matching the empty list from getNextEvolutions.
        return stage == Stage.SEVENTH ? null : race(stage.number() + 1);
    }

    /**
     * A LinkedHashMap keeps requirements in insertion order. The weights add up to 100 in each
     * branch: four parts of 25 at FIRST, EP alone at 100 for stages two and three, and EP and
     * Transcendence at 50 each from stage four.
     */
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity entity) {
        LinkedHashMap<EvolutionRequirement, Float> requirements = new LinkedHashMap<>();
        if (stage == Stage.FIRST) {
            requirements.put(new NotCosmicRequirement(), 25.0F);
            requirements.put(new MasteredSkillsRequirement(25), 25.0F);
            requirements.put(new HealthInvestmentRequirement(100), 25.0F);
            // Uses this stage's requiredEp, so leaving FIRST needs 2,000,000 EP.
            requirements.put(new EvolutionRequirement.EPRequirement(stage.requiredEp()), 25.0F);
            return requirements;
        }
        // For SECOND this is 3,000,000 EP weighted 100; for FOURTH it is 20,000,000 EP weighted
        // 50.
        requirements.put(new EvolutionRequirement.EPRequirement(stage.requiredEp()), stage.number() >= 4 ? 50.0F : 100.0F);
        // Transcendence is granted as an intrinsic skill from the third stage, so a player at
        // stage four or above already has it available.
        if (stage.number() >= 4) {
            requirements.put(new EvolutionRequirement.AbilityRequirement(ModSkills.TRANSCENDENCE.get(), true), 50.0F);
        }
        return requirements;
    }

    /**
     * Maps a stage number to its registered race; any number outside 1 to 7 throws. The callers in
     * this class check FIRST and SEVENTH first, so they never pass 0 or 8.
     */
    static ManasRace race(int number) {
        return switch (number) {
            case 1 -> ModRaces.FIRST_STAGE_TRANSCENDENT.get();
            case 2 -> ModRaces.SECOND_STAGE_TRANSCENDENT.get();
            case 3 -> ModRaces.THIRD_STAGE_TRANSCENDENT.get();
            case 4 -> ModRaces.FOURTH_STAGE_TRANSCENDENT.get();
            case 5 -> ModRaces.FIFTH_STAGE_TRANSCENDENT.get();
            case 6 -> ModRaces.SIXTH_STAGE_TRANSCENDENT.get();
            case 7 -> ModRaces.SEVENTH_STAGE_TRANSCENDENT.get();
            default -> throw new IllegalArgumentException("Unknown Transcendence stage " + number);
        };
    }

    /**
     * Every id this class builds uses the jeremis_tensura namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    /**
     * Fixed per-stage config: minimum and maximum aura and magicule are equal, matching
     * getBaseAuraRange and getBaseMagiculeRange, while attack, speeds and size are the same
     * constants at every stage.
     */
    private static final class StageConfig extends RaceConfig.Default {
        private final Stage stage;

        private StageConfig(Stage stage) {
            this.stage = stage;
        }

        public double getMinAura() { return stage.aura(); }
        public double getMaxAura() { return stage.aura(); }
        public double getMinMagicule() { return stage.magicule(); }
        public double getMaxMagicule() { return stage.magicule(); }
        public double getSize() { return 0.0D; }
        public double getMaxHealth() { return stage.hp(); }
        public double getMaxSpiritualHealth() { return stage.shp(); }
        public double getAttack() { return 1.0D; }
        public double getAttackSpeed() { return 4.0D; }
        public double getKnockbackResistance() { return 0.0D; }
        public double getMovementSpeed() { return 0.10D; }
        public double getSwimSpeed() { return 0.0D; }
    }

    private static final class NotCosmicRequirement extends EvolutionRequirement {
        /**
         * Full progress only for a server player who has not had a cosmic awakening; any other
         * entity scores zero.
         */
        public float getProgress(ManasRaceInstance raceInstance, LivingEntity entity) {
            return entity instanceof ServerPlayer player && !CosmicAwakeningManager.isAwakened(player) ? 1.0F : 0.0F;
        }

        public Component getRequirementComponent(ManasRaceInstance raceInstance, LivingEntity entity) {
            return Component.literal("Do not be a Constellation or Demon King");
        }
    }

    private static final class MasteredSkillsRequirement extends EvolutionRequirement {
        /**
         * The number of mastered skills that gives full progress; 25 for the first stage.
         */
        private final int required;

        private MasteredSkillsRequirement(int required) {
            this.required = required;
        }

        public float getProgress(ManasRaceInstance raceInstance, LivingEntity entity) {
            // Progress is the mastered share capped at 1, e.g. 10 of 25 gives 0.4 and 30 gives
            // 1.0; entities that are not server players count as zero.
            int mastered = entity instanceof ServerPlayer player ? TranscendenceManager.masteredSkillCount(player) : 0;
            return Math.min(1.0F, mastered / (float) required);
        }

        public Component getRequirementComponent(ManasRaceInstance raceInstance, LivingEntity entity) {
            int mastered = entity instanceof ServerPlayer player ? TranscendenceManager.masteredSkillCount(player) : 0;
            // The shown count is capped at required, so 30 mastered shows 25/25.
            return Component.literal("Master 25 Skills (" + Math.min(required, mastered) + "/" + required + ")");
        }
    }

    private static final class HealthInvestmentRequirement extends EvolutionRequirement {
        /**
         * Total Player Levels in HP and SHP needed for full progress; 100 for the first stage.
         */
        private final int required;

        private HealthInvestmentRequirement(int required) {
            this.required = required;
        }

        public float getProgress(ManasRaceInstance raceInstance, LivingEntity entity) {
            // Same capped share as mastered skills, e.g. 50 invested of 100 gives 0.5.
            int investment = entity instanceof ServerPlayer player ? PlayerRaceStats.healthInvestment(player) : 0;
            return Math.min(1.0F, investment / (float) required);
        }

        public Component getRequirementComponent(ManasRaceInstance raceInstance, LivingEntity entity) {
            int investment = entity instanceof ServerPlayer player ? PlayerRaceStats.healthInvestment(player) : 0;
            // The shown investment is capped at required, so 120 invested shows 100/100.
            return Component.literal("Invest 100 total Player Levels into HP + SHP (" + Math.min(required, investment) + "/" + required + ")");
        }
    }
}
