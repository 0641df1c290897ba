/*
 * Defines a four-stage spirit race. Each stage's fixed numbers sit in one Stage constant: health,
 * energy, swim speed, water regeneration, magic cost cut, required EP and skill masteries. One
 * shared class reads those numbers for its stats, intrinsic skills, evolution chain and evolution
 * requirements. On the server, each tick refills air and holds hunger at a snapshot kept in the
 * race instance's tag. In water it also restores health, magicule and aura once a second and
 * refreshes transient attribute modifiers. Requirements for reaching a stage are built from the
 * target stage, and essence consumption is counted cumulatively across stages.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;

public final class OceanSpiritRace extends DefaultRace {
    /**
     * Fixed modifier ids let replaceModifier remove last tick's modifier before adding the new
     * one, so the water bonuses never stack.
     */
    private static final ResourceLocation WATER_COST = id("ocean_spirit_water_magic_cost");
    private static final ResourceLocation HADAL_DAMAGE = id("hadal_dominion_damage");
    private static final ResourceLocation HADAL_SPEED = id("hadal_dominion_speed");
    /**
     * Keys in the race instance's tag: FLIGHT_GRANTED marks that this race gave the player flight,
     * and FOOD_LEVEL and SATURATION hold the last hunger snapshot that preventHungerDrain compares
     * against.
     */
    private static final String FLIGHT_GRANTED = "JeremisOceanSpiritFlightGranted";
    private static final String FOOD_LEVEL = "JeremisOceanSpiritFood";
    private static final String SATURATION = "JeremisOceanSpiritSaturation";

    private final Stage stage;
    private final RaceConfig.Default defaultConfig;

    /**
     * Modifiers are offsets from a base of 20, e.g. LESSER hp 50 adds 30 max health and shp 100
     * adds 80 spiritual health; the spiritual offset is clamped at zero so it is never negative.
     */
    public OceanSpiritRace(Stage stage) {
        super(stage == Stage.GOD ? ManasRace.Difficulty.EASY : ManasRace.Difficulty.INTERMEDIATE);
        this.stage = stage;
        this.defaultConfig = new StageDefaultConfig(stage);
        // The modifier id is unique per stage, e.g. "race_lesser_ocean_spirit".
        ResourceLocation modifier = id("race_" + stage.registryPath);
        addAttributeModifier(Attributes.MAX_HEALTH, modifier, stage.hp - 20.0, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, modifier, Math.max(0.0, stage.shp - 20.0), AttributeModifier.Operation.ADD_VALUE);
    }

    public Stage stage() {
        return this.stage;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.defaultConfig;
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        // Minimum and maximum are equal, so base magicule is fixed rather than rolled; every stage
        // uses 5000.
        return Pair.of(this.stage.magicule, this.stage.magicule);
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(this.stage.aura, this.stage.aura);
    }

    @Override
    public MutableComponent getName() {
        return Component.literal(this.stage.display);
    }

    @Override
    public MutableComponent getRaceDescription() {
        return Component.literal(this.stage.description);
    }

    @Override
    public ResourceLocation getRaceIcon() {
        // The god stage gets its own icon; the three lower stages share one.
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", this.stage == Stage.GOD
                ? "textures/skill/ultimate/hadal_lord_of_the_abyss.png"
                : "textures/skill/unique/ocean_memory.png");
    }

    @Override
    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        // Narrows the intrinsic skill list to TensuraSkill instances; any other ManasSkill is
        // dropped.
        ArrayList<TensuraSkill> result = new ArrayList<>();
        for (ManasSkill skill : this.getIntrinsicSkills(instance, entity))
            if (skill instanceof TensuraSkill tensura) result.add(tensura);
        return result;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        ArrayList<ManasSkill> skills = new ArrayList<>();
        // The ordinal check relies on the declaration order LESSER, MEDIUM, GREATER, GOD, so
        // GREATER and GOD both get water attack resistance while LESSER and MEDIUM get no
        // intrinsic skills.
        if (this.stage.ordinal() >= Stage.GREATER.ordinal()) skills.add(ResistanceSkills.WATER_ATTACK_RESISTANCE.get());
        if (this.stage == Stage.GOD) {
            skills.add(ModSkills.INSIDE_BARRIER.get());
            skills.add(IntrinsicSkills.WATER_BREATHING.get());
            skills.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
            skills.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
            skills.add(ResistanceSkills.WATER_ATTACK_NULLIFICATION.get());
        }
        return skills;
    }

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        // Snapshotting here makes the hunger check start from the player's food at the moment the
        // race is set.
        super.onRaceSet(instance, entity);
        this.learnIntrinsicSkills(instance, entity);
        if (entity instanceof ServerPlayer player) snapshotFood(instance, player);
    }

    @Override
    public void onRaceEvolution(ManasRaceInstance oldInstance, LivingEntity entity, ManasRaceInstance newInstance) {
        super.onRaceEvolution(oldInstance, entity, newInstance);
        // When the new race is another stage of this class, that stage's skill list is learned and
        // hunger is re-snapshotted; for any other race, this stage's list is learned into the new
        // instance and no snapshot is taken.
        OceanSpiritRace evolved = newInstance.getRace() instanceof OceanSpiritRace race ? race : null;
        if (entity instanceof ServerPlayer player && evolved != null) snapshotFood(newInstance, player);
        if (evolved != null) evolved.learnIntrinsicSkills(newInstance, entity);
        else this.learnIntrinsicSkills(newInstance, entity);
    }

    @Override
    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        // All effects are server-side; refilling air to the maximum every tick is what keeps the
        // entity from drowning.
        if (entity.level().isClientSide()) return;
        entity.setAirSupply(entity.getMaxAirSupply());
        if (entity instanceof ServerPlayer player) preventHungerDrain(instance, player);
        boolean water = entity.isInWaterOrBubble();
        // Regeneration runs once every 20 ticks in water, as a fraction of each maximum, capped at
        // that maximum. Example: GREATER regen 0.40 heals 330 on an 825 max-health entity, and
        // magicule at 4000 of 5000 becomes min(5000, 4000 + 2000) = 5000.
        if (water && entity.tickCount % 20 == 0) {
            double fraction = this.stage.waterRegen;
            entity.heal((float) (entity.getMaxHealth() * fraction));
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + EnergyHelper.getMaxMagicule(entity) * fraction));
            existence.setAura(Math.min(EnergyHelper.getMaxAura(entity), existence.getAura() + EnergyHelper.getMaxAura(entity) * fraction));
            // Marking the existence dirty after changing magicule and aura lets the changed values
            // be saved or synced.
            existence.markDirty();
        }
        // Runs every tick, in or out of water; out of water the amount is zero, which only removes
        // the modifier. With ADD_MULTIPLIED_TOTAL, GOD's -0.30 scales the magic cost multiplier by
        // 0.70, while speed and damage gain 20% only for GOD in water.
        replaceModifier(entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER), WATER_COST, water ? -this.stage.waterMagicCostReduction : 0.0);
        replaceModifier(entity.getAttribute(Attributes.MOVEMENT_SPEED), HADAL_SPEED, water && this.stage == Stage.GOD ? 0.20 : 0.0);
        replaceModifier(entity.getAttribute(Attributes.ATTACK_DAMAGE), HADAL_DAMAGE, water && this.stage == Stage.GOD ? 0.20 : 0.0);
    }

    @Override
    public boolean onHurt(ManasRaceInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Only the god stage in water takes reduced damage, e.g. 10 becomes 8; an empty amount is
        // left untouched.
        if (this.stage == Stage.GOD && entity.isInWaterOrBubble() && amount.isPresent()) amount.set(amount.get() * 0.80f);
        return true;
    }

    /**
     * Toggles flight, remembering whether this race granted the ability to fly so it can be taken back.
     */
    @Override
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
        // Only server players who are not spectating can toggle flight.
        if (!(entity instanceof ServerPlayer player)) return;
        if (entity.level().isClientSide() || player.isSpectator()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Ownership is read before any change, so disabling only revokes flight this race itself
        // granted.
        boolean owned = tag.getBoolean(FLIGHT_GRANTED);
        boolean enable = !player.getAbilities().flying;
        if (enable) {
            // If the player could already fly, the flag is not set, and turning flight off later
            // leaves that ability in place.
            if (!player.getAbilities().mayfly) {
                player.getAbilities().mayfly = true;
                tag.putBoolean(FLIGHT_GRANTED, true);
            }
            player.getAbilities().flying = true;
        } else {
            player.getAbilities().flying = false;
            if (owned) player.getAbilities().mayfly = false;
            // The flag is cleared on every disable, so the next enable re-checks whether flight
            // must be granted.
            tag.remove(FLIGHT_GRANTED);
        }
        instance.markDirty();
        // Pushes the changed abilities to the client.
        player.onUpdateAbilities();
    }

    @Override public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // The chain is linear: LESSER to MEDIUM to GREATER to GOD, and GOD has no next stage.
        ManasRace next = switch (this.stage) {
            case LESSER -> ModRaces.MEDIUM_OCEAN_SPIRIT.get();
            case MEDIUM -> ModRaces.GREATER_OCEAN_SPIRIT.get();
            case GREATER -> ModRaces.GOD_OF_THE_SEA_HADAL.get();
            case GOD -> null;
        };
        return next == null ? List.of() : List.of(next);
    }

    @Override public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        ManasRace previous = switch (this.stage) {
            case LESSER -> null;
            case MEDIUM -> ModRaces.LESSER_OCEAN_SPIRIT.get();
            case GREATER -> ModRaces.MEDIUM_OCEAN_SPIRIT.get();
            case GOD -> ModRaces.GREATER_OCEAN_SPIRIT.get();
        };
        return previous == null ? List.of() : List.of(previous);
    }

    @Override public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        // Returns the single next stage, or null at GOD.
        return this.getNextEvolutions(instance, entity).stream().findFirst().orElse(null);
    }

    /**
     * Requirements share a total weight of 100; the last one takes any remainder of the division.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        LinkedHashMap<EvolutionRequirement, Float> result = new LinkedHashMap<>();
        // Requirements are those for reaching this stage, so the entry stage LESSER has none.
        if (this.stage == Stage.LESSER) return result;
        // EP is always added, so the list is never empty and the division below never divides by
        // zero.
        ArrayList<EvolutionRequirement> requirements = new ArrayList<>();
        requirements.add(new EvolutionRequirement.EPRequirement(this.stage.requiredEp));
        for (Requirement mastery : this.stage.masteries)
            requirements.add(new EvolutionRequirement.AbilityRequirement(mastery.primary().get(), true));
        SpiritualMagic.SpiritLevel requiredSpirit = requiredWaterSpirit(this.stage);
        if (requiredSpirit != null) requirements.add(new WaterSpiritRequirement(requiredSpirit));
        int elemental = elementalEssenceCost(this.stage);
        // MEDIUM has nothing consumed before it, so its text reads "Consume 3 " instead of
        // "Consume 10 more ".
        if (elemental > 0) requirements.add(new AdditionalConsumeRequirement(
            TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), elementalEssenceConsumedBefore(this.stage), elemental, this.stage != Stage.MEDIUM));
        int dragon = dragonEssenceCost(this.stage);
        if (dragon > 0) requirements.add(new AdditionalConsumeRequirement(
            TensuraMobDropItems.DRAGON_ESSENCE.get(), 0, dragon, false));
        // Integer division leaves a remainder for the last entry: MEDIUM has EP, spirit and
        // elemental essence, giving 33, 33 and 34; GREATER has four at 25 each; GOD has five at 20
        // each.
        int baseWeight = 100 / requirements.size();
        for (int index = 0; index < requirements.size(); index++) {
            int weight = index == requirements.size() - 1 ? 100 - baseWeight * (requirements.size() - 1) : baseWeight;
            result.put(requirements.get(index), (float) weight);
        }
        return result;
    }

    /**
     * Requires a number of items on top of those already consumed for earlier stages, tracked
     * through a single cumulative consume requirement.
     */
    private static final class AdditionalConsumeRequirement extends EvolutionRequirement {
        /**
         * Tracks the cumulative total, e.g. GOD elemental essence needs 13 + 20 = 33 consumed
         * overall.
         */
        private final ItemConsumeRequirement totalRequirement;
        private final Item item;
        private final int consumedBefore;
        private final int additional;
        private final boolean more;

        private AdditionalConsumeRequirement(Item item, int consumedBefore, int additional, boolean more) {
            this.item = item;
            // Negative earlier counts become 0, and the additional count is at least 1, which also
            // keeps getProgress from dividing by zero.
            this.consumedBefore = Math.max(0, consumedBefore);
            this.additional = Math.max(1, additional);
            this.more = more;
            this.totalRequirement = new ItemConsumeRequirement(item, this.consumedBefore + this.additional);
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            // Multiplying the total requirement's progress fraction by its count turns it back
            // into an item count. Example for GOD: 23 of 33 consumed gives (23 - 13) / 20 = 0.5.
            float totalConsumed = this.totalRequirement.getProgress(instance, entity) * this.totalRequirement.getRequirement();
            return Math.max(0.0f, totalConsumed - this.consumedBefore) / this.additional;
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            // Rounding absorbs float error from that multiplication, and the count is clamped to
            // between 0 and the additional amount for display.
            int completed = Math.min(this.additional, Math.max(0, Math.round(
                this.totalRequirement.getProgress(instance, entity) * this.totalRequirement.getRequirement()) - this.consumedBefore));
            return Component.literal("Consume " + this.additional + (this.more ? " more " : " ")).append(this.item.getDefaultInstance().getDisplayName())
                .append(Component.literal(" (" + completed + "/" + this.additional + ")"));
        }
    }

    /** Requires a water spirit of at least the given level. */
    private static final class WaterSpiritRequirement extends EvolutionRequirement {
        private final SpiritualMagic.SpiritLevel required;

        private WaterSpiritRequirement(SpiritualMagic.SpiritLevel required) { this.required = required; }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            // Progress is all or nothing: complete once the entity's water spirit level id reaches
            // the required level's id.
            return TensuraStorages.getSpiritFrom(entity).getSpiritLevelId(Element.WATER) >= this.required.getId() ? 1.0f : 0.0f;
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            boolean complete = this.getProgress(instance, entity) >= 1.0f;
            return Component.literal("Pray for and obtain a " + spiritName(this.required) + " Water Spirit ("
                + (complete ? "Complete" : "Incomplete") + ")");
        }

        private static String spiritName(SpiritualMagic.SpiritLevel level) {
            // Three levels get readable names; any other level falls back to its enum constant
            // name.
            return switch (level) {
                case MEDIUM -> "Medium";
                case GREATER -> "Greater";
                case LORD -> "Lord";
                default -> level.name();
            };
        }
    }

    /**
     * Essence counts are keyed by the target stage. consumedBefore is the sum of the earlier
     * stages' costs: 3 before GREATER and 3 + 10 = 13 before GOD, giving running totals of 3, 13
     * and 33.
     */
    private static int elementalEssenceCost(Stage target) { return switch (target) { case LESSER -> 0; case MEDIUM -> 3; case GREATER -> 10; case GOD -> 20; }; }
    private static int elementalEssenceConsumedBefore(Stage target) { return switch (target) { case LESSER, MEDIUM -> 0; case GREATER -> 3; case GOD -> 13; }; }
    /**
     * Dragon essence is only asked for GOD and has no earlier consumption, so its consumedBefore
     * is always 0.
     */
    private static int dragonEssenceCost(Stage target) { return target == Stage.GOD ? 10 : 0; }
    private static SpiritualMagic.SpiritLevel requiredWaterSpirit(Stage target) {
        return switch (target) { case LESSER -> null; case MEDIUM -> SpiritualMagic.SpiritLevel.MEDIUM; case GREATER -> SpiritualMagic.SpiritLevel.GREATER; case GOD -> SpiritualMagic.SpiritLevel.LORD; };
    }

    /** Ocean Spirit hunger-drain immunity without preventing eating or saturation recovery. */
    private static void preventHungerDrain(ManasRaceInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        int currentFood = player.getFoodData().getFoodLevel();
        float currentSat = player.getFoodData().getSaturationLevel();
        // Without a snapshot yet, the current values are recorded and nothing is restored this
        // tick.
        if (!tag.contains(FOOD_LEVEL)) { snapshotFood(instance, player); return; }
        int oldFood = tag.getInt(FOOD_LEVEL);
        float oldSat = tag.getFloat(SATURATION);
        // Drops in food are undone, while rises from eating are stored as the new baseline.
        // Example: with 18 stored, 17 is reset to 18 and 20 is saved as 20.
        if (currentFood < oldFood) player.getFoodData().setFoodLevel(oldFood);
        else tag.putInt(FOOD_LEVEL, currentFood);
        // Food is re-read after any reset. Saturation is restored only when food has not risen;
        // when eating raised food, the new saturation becomes the baseline. Example: with 5.0
        // stored, a current 4.2 at unchanged food returns to 5.0.
        if (currentSat < oldSat && player.getFoodData().getFoodLevel() <= oldFood) player.getFoodData().setSaturation(oldSat);
        else tag.putFloat(SATURATION, currentSat);
        // Marked dirty every tick, since either branch may have written the tag.
        instance.markDirty();
    }

    private static void snapshotFood(ManasRaceInstance instance, ServerPlayer player) {
        // Writes both food values and marks the instance dirty, so the next tick compares against
        // them.
        instance.getOrCreateTag().putInt(FOOD_LEVEL, player.getFoodData().getFoodLevel());
        instance.getOrCreateTag().putFloat(SATURATION, player.getFoodData().getSaturationLevel());
        instance.markDirty();
    }

    private static void replaceModifier(AttributeInstance attribute, ResourceLocation id, double amount) {
        // An entity lacking the attribute is skipped. The tiny threshold treats near-zero amounts
        // as no bonus, so out of water the attribute is left without this modifier.
        if (attribute == null) return;
        attribute.removeModifier(id);
        if (Math.abs(amount) > 0.000001) attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * All ids here share the jeremis_tensura namespace, the same one used for the race icons.
     */
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path); }

    /** Fixed per-stage default stats. */
    private static final class StageDefaultConfig extends RaceConfig.Default {
        private final Stage stage;

        private StageDefaultConfig(Stage stage) { this.stage = stage; }

        /**
         * Minimum equals maximum, so aura and magicule come from the stage's fixed values,
         * matching getBaseAuraRange and getBaseMagiculeRange.
         */
        @Override public double getMinAura() { return this.stage.aura; }
        @Override public double getMaxAura() { return this.stage.aura; }
        @Override public double getMinMagicule() { return this.stage.magicule; }
        @Override public double getMaxMagicule() { return this.stage.magicule; }
        /**
         * Size, attack, attack speed, knockback resistance and movement speed are the same for
         * every stage; only energy, health, spiritual health and swim speed vary.
         */
        @Override public double getSize() { return 0.0; }
        @Override public double getMaxHealth() { return this.stage.hp; }
        @Override public double getMaxSpiritualHealth() { return this.stage.shp; }
        @Override public double getAttack() { return 1.0; }
        @Override public double getAttackSpeed() { return 4.0; }
        @Override public double getKnockbackResistance() { return 0.0; }
        @Override public double getMovementSpeed() { return 0.1; }
        /**
         * Swim values match the stage descriptions, e.g. 0.20 for LESSER's stated +20% swim speed.
         */
        @Override public double getSwimSpeed() { return this.stage.swim; }
    }

    /**
     * The supplier defers the skill registry lookup until requirements are built in
     * getEvolutionRequirements.
     */
    private record Requirement(String display, Supplier<ManasSkill> primary) {}

    /**
     * Declaration order matters, since getIntrinsicSkills compares ordinals. Arguments run:
     * registry path, display name, hp, spiritual hp, magicule, aura, swim, water regen, water
     * magic cost cut, required EP, masteries, description.
     */
    public enum Stage {
        LESSER("lesser_ocean_spirit", "Lesser Ocean Spirit", 50, 100, 5000, 3500, 0.20, 0.10, 0.0, 0, List.of(),
            "An ocean-aligned spirit blessed by deep water. Flight, Ocean's Blessing I, no hunger drain, +20% swim speed and drowning immunity."),
        MEDIUM("medium_ocean_spirit", "Medium Ocean Spirit", 250, 1200, 5000, 3500, 0.35, 0.25, 0.0, 150_000,
            List.of(), "A strengthened ocean spirit. Flight, Ocean's Blessing II, no hunger drain, +35% swim speed and drowning immunity."),
        GREATER("greater_ocean_spirit", "Greater Ocean Spirit", 825, 4875, 5000, 3500, 0.60, 0.40, 0.15, 500_000,
            List.of(new Requirement("Water Manipulation", ExtraSkills.WATER_MANIPULATION::get)),
            "A high ocean spirit. Flight, Ocean's Blessing III, no hunger drain, +60% swim speed, drowning immunity, 15% lower MP costs in water and Water Attack Resistance."),
        GOD("god_of_the_sea_hadal", "God Of The Sea, Hadal", 1100, 6500, 5000, 3500, 0.80, 0.75, 0.30, 2_500_000,
            List.of(new Requirement("Water Domination", ExtraSkills.WATER_DOMINATION::get)),
            "God of the abyssal sea. Flight, Hadal Dominion, Ocean's Blessing IV, no hunger drain, +80% swim speed, drowning immunity and 30% lower MP costs in water.");

        /**
         * Package-private values read directly by the race class.
         */
        final String registryPath;
        final String display;
        final double hp;
        final double shp;
        final double magicule;
        final double aura;
        final double swim;
        /**
         * Fraction of each maximum restored every 20 ticks in water.
         */
        final double waterRegen;
        /**
         * Applied as a negative ADD_MULTIPLIED_TOTAL modifier on the magic cost multiplier while
         * in water, so 0.15 means costs times 0.85.
         */
        final double waterMagicCostReduction;
        /**
         * EP needed to evolve into this stage; LESSER's 0 is never used because that stage has no
         * requirements.
         */
        final double requiredEp;
        final List<Requirement> masteries;
        final String description;

        Stage(String registryPath, String display, double hp, double shp, double magicule, double aura, double swim, double waterRegen, double waterMagicCostReduction, double requiredEp, List<Requirement> masteries, String description) {
            this.registryPath = registryPath;
            this.display = display;
            this.hp = hp;
            this.shp = shp;
            this.magicule = magicule;
            this.aura = aura;
            this.swim = swim;
            this.waterRegen = waterRegen;
            this.waterMagicCostReduction = waterMagicCostReduction;
            this.requiredEp = requiredEp;
            this.masteries = masteries;
            this.description = description;
        }
    }
}
