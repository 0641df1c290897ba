/*
 * Defines one playable race for each Dokkaebi growth stage on top of the DefaultRace template.
 * Each instance holds a Stage constant whose table row supplies attribute offsets, energy ranges,
 * display text and the thresholds for leaving that stage. Race-set, evolution and tick hooks
 * re-sync the stage's intrinsic skills, forgetting earlier-tier authority skills. They also
 * consult a server-wide throne record so that a second King is demoted back to Great Dokkaebi.
 * Evolution progress weights EP against scenario counts, Bureau promotion and throne availability,
 * while static helpers expose stage-derived limits, the raw chicken counter and the King challenge
 * outcome to other systems.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class DokkaebiRace extends DefaultRace {
    /**
     * The promotion, minute, King-grant and flight keys live in the race instance tag. The
     * demotion-pending and raw chicken keys live in the player's persistent data.
     */
    private static final String PROMOTED = "JeremisDokkaebiBureauPromoted";
    private static final String PROMOTION_MINUTES = "JeremisDokkaebiBureauPromotionMinutes";
    private static final String KING_GRANTED = "JeremisDokkaebiKingProbabilityGranted";
    private static final String FLIGHT_GRANTED = "JeremisDokkaebiFlightGranted";
    private static final String KING_DEMOTION_PENDING = "JeremisDokkaebiKingDemotionPending";
    /**
     * Public so other code can read the same key. The counter is reset to 0 whenever the Egg race
     * is set, and only recordRawChickenEaten increments it.
     */
    public static final String RAW_CHICKEN_COUNT = "JeremisDokkaebiEggRawChickenCount";

    private final Stage stage;
    private final RaceConfig.Default defaultConfig;

    public DokkaebiRace(Stage stage) {
        // The Egg stage is the only one rated HARD; every later stage is INTERMEDIATE.
        super(stage == Stage.EGG ? ManasRace.Difficulty.HARD : ManasRace.Difficulty.INTERMEDIATE);
        this.stage = stage;
        this.defaultConfig = new StageDefaultConfig(stage);
        // All seven modifiers share one id per stage, for example "dokkaebi_egg". Each value is
        // the stage figure minus the vanilla player base (20 health, 1 attack, 4 attack speed, 0.1
        // speed, scale 1), so the final attribute equals the table value. For example, Egg hp 10
        // gives a modifier of -10, and 20 - 10 = 10.
        ResourceLocation modifier = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "dokkaebi_" + stage.id);
        this.addAttributeModifier(Attributes.MAX_HEALTH, modifier, stage.hp - 20.0D, AttributeModifier.Operation.ADD_VALUE);
        // Clamped at zero, so a stage with less than 20 spiritual health would get no reduction.
        // Every current row is 30 or more, so the clamp never applies today.
        this.addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, modifier, Math.max(0.0D, stage.shp - 20.0D), AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.SCALE, modifier, stage.scale - 1.0D, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, modifier, stage.attackDamage - 1.0D, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ATTACK_SPEED, modifier, stage.attackSpeed - 4.0D, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, modifier, stage.knockbackResistance, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, modifier, stage.movementSpeed - 0.10D, AttributeModifier.Operation.ADD_VALUE);
    }

    public Stage stage() {
        return this.stage;
    }

    /**
     * Built once in the constructor, so every call returns the same per-stage view of the Stage
     * table.
     */
    public RaceConfig.Default getDefaultConfig() {
        return this.defaultConfig;
    }

    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(stage.minAura, stage.maxAura);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(stage.minMagicule, stage.maxMagicule);
    }

    public MutableComponent getName() {
        return Component.literal(stage.displayName);
    }

    public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/" + stage.registryPath);
    }

    public MutableComponent getRaceDescription() {
        return Component.literal(stage.description);
    }

    /**
     * Reuses the full intrinsic list and keeps only the entries that are TensuraSkill. Any other
     * ManasSkill is dropped from the learnable list.
     */
    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        List<TensuraSkill> result = new ArrayList<>();
        for (ManasSkill skill : getIntrinsicSkills(instance, entity)) {
            if (skill instanceof TensuraSkill tensura) result.add(tensura);
        }
        return result;
    }

    /**
     * Star Stream Sense is granted at every stage, and the Cap from LOW upward. The authority
     * skills belong to one stage each rather than accumulating. For example, KING gets Royal
     * Enforcement and both detention skills but not Probability Judgment, and INTERMEDIATE gets
     * only Sense and Cap. With the feature off, the list is empty.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        if (!FeatureConfig.dokkaebiEnabled()) {
            return List.of();
        }
        ArrayList<ManasSkill> skills = new ArrayList<>();
        skills.add(ModSkills.DOKKAEBI_STAR_STREAM_SENSE.get());
        // Ordinal comparisons here and elsewhere rely on the Stage declaration order, EGG through
        // KING.
        if (stage.ordinal() >= Stage.LOW.ordinal()) skills.add(ModSkills.DOKKAEBI_CAP.get());
        switch (stage) {
            case SEMI_ADVANCED -> skills.add(ModSkills.DOKKAEBI_PROBABILITY_ENFORCEMENT.get());
            case ADVANCED -> skills.add(ModSkills.DOKKAEBI_ENFORCERS_PUNISHMENT.get());
            case GREAT -> {
                skills.add(ModSkills.DOKKAEBI_PROBABILITY_JUDGMENT.get());
                skills.add(ModSkills.DOKKAEBI_BUREAU_DETENTION.get());
            }
            case KING -> {
                skills.add(ModSkills.DOKKAEBI_ROYAL_ENFORCEMENT.get());
                skills.add(ModSkills.DOKKAEBI_BUREAU_DETENTION.get());
                skills.add(ModSkills.DOKKAEBI_EXECUTIVE_BUREAU_DETENTION.get());
            }
            default -> { }
        }
        return skills;
    }

    /**
     * Non-player entities skip the chicken reset and the throne check but still have their skills
     * synced.
     */
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        super.onRaceSet(instance, entity);
        if (!FeatureConfig.dokkaebiEnabled()) return;
        if (entity instanceof ServerPlayer player) {
            if (stage == Stage.EGG) {
                // Zeroing the count on entering the Egg stage means chicken eaten in an earlier
                // Egg life does not count toward the exact-32 Chicken branch.
                player.getPersistentData().putInt(RAW_CHICKEN_COUNT, 0);
            }
            // A King claims the throne here, and any other stage releases it for this player.
            enforceWorldThrone(player);
        }
        syncStageIntrinsicSkills(instance, entity);
    }

    public void onRaceEvolution(ManasRaceInstance oldInstance, LivingEntity entity, ManasRaceInstance newInstance) {
        super.onRaceEvolution(oldInstance, entity, newInstance);
        if (!FeatureConfig.dokkaebiEnabled()) return;
        // Repeats the throne check and skill sync with this race's stage against the new instance,
        // so a player leaving KING releases the throne.
        if (entity instanceof ServerPlayer player) enforceWorldThrone(player);
        syncStageIntrinsicSkills(newInstance, entity);
    }

    /**
     * Superseded skills are forgotten before the current set is learned. For example, a GREAT
     * player loses Probability Enforcement and Enforcer's Punishment, then learns Probability
     * Judgment and Bureau Detention. markDirty comes last so the storage changes are flagged once
     * both steps are done.
     */
    private void syncStageIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (stage.ordinal() >= Stage.ADVANCED.ordinal()) storage.forgetSkill(ModSkills.DOKKAEBI_PROBABILITY_ENFORCEMENT.get().getRegistryName(), Component.literal("Dokkaebi authority evolved"));
            if (stage.ordinal() >= Stage.GREAT.ordinal()) storage.forgetSkill(ModSkills.DOKKAEBI_ENFORCERS_PUNISHMENT.get().getRegistryName(), Component.literal("Dokkaebi authority evolved"));
            if (stage == Stage.KING) storage.forgetSkill(ModSkills.DOKKAEBI_PROBABILITY_JUDGMENT.get().getRegistryName(), Component.literal("Dokkaebi authority evolved"));
            this.learnIntrinsicSkills(instance, player);
            storage.markDirty();
        } else {
            // Non-players have no SkillStorage handling here, so they only learn and never forget.
            this.learnIntrinsicSkills(instance, entity);
        }
    }

    /**
     * The Egg stage offers two branches, the next Dokkaebi stage and the Chicken race. KING has no
     * next race, so it offers none.
     */
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        if (!FeatureConfig.dokkaebiEnabled()) {
            return List.of();
        }
        ManasRace next = this.nextRace();
        if (next == null) {
            return List.of();
        }
        if (stage == Stage.EGG) {
            // ModRaces.CHICKEN is listed second; which branch is picked by default is decided in
            // getDefaultEvolution.
            return List.of(next, ModRaces.CHICKEN.get());
        }
        return List.of(next);
    }

    /**
     * Returns the single previous stage, or nothing for EGG.
     */
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        ManasRace previous = this.previousRace();
        return previous == null ? List.of() : List.of(previous);
    }

    /**
     * Chicken is chosen only when exactly 32 raw chicken were eaten and max EP is at least 1,000.
     * For example, 33 eaten, or 32 eaten with 900 EP, falls back to LOW. For KING this returns
     * null because nextRace has nothing after it.
     */
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        if (stage == Stage.EGG && entity instanceof ServerPlayer player) {
            if (rawChickenCount(player) == 32 && EnergyHelper.getMaxEP(player) >= Stage.EGG.requiredEp) {
                return ModRaces.CHICKEN.get();
            }
        }
        return this.nextRace();
    }

    /**
     * Everything is packed into one requirement entry: its text joins all criteria with newlines,
     * and its map value equals the computed progress. For SEMI_ADVANCED the lines read 500000 EP,
     * 30 hosted and 5 completed.
     */
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        LinkedHashMap<EvolutionRequirement, Float> requirements = new LinkedHashMap<>();
        Stage requirementStage = this.requirementStageForDisplay(entity);
        // An empty map means the entity is not a Dokkaebi, or the stage shown is KING, which has
        // nothing further to reach.
        if (requirementStage == null || requirementStage.next() == null) return requirements;
        ArrayList<String> lines = new ArrayList<>();
        // format drops a trailing ".0", so 25000.0 prints as "25000".
        lines.add("Reach " + format(requirementStage.requiredEp) + " EP");
        if (requirementStage == Stage.EGG && entity instanceof ServerPlayer player) {
            lines.add("Special evolution: Chicken if you ate exactly 32 raw chicken as a Dokkaebi Egg (" + rawChickenCount(player) + "/32)");
        }
        if (requirementStage.requiredHosted > 0) {
            // Non-players count as zero. The displayed count is capped at the target, so 25 hosted
            // against 20 shows "20/20".
            int current = entity instanceof ServerPlayer sp ? ConstellationData.dokkaebiHostedProgress(sp) : 0;
            lines.add("Host and Complete " + requirementStage.requiredHosted + " Scenarios (" + Math.min(current, requirementStage.requiredHosted) + "/" + requirementStage.requiredHosted + ")");
        }
        if (requirementStage.requiredCompleted > 0) {
            int current = entity instanceof ServerPlayer sp ? NpcSponsorManager.completedScenarios(sp) : 0;
            lines.add("Complete " + requirementStage.requiredCompleted + " scenarios (" + Math.min(current, requirementStage.requiredCompleted) + "/" + requirementStage.requiredCompleted + ")");
        }
        if (requirementStage == Stage.ADVANCED) lines.add("Receive Bureau promotion");
        if (requirementStage == Stage.GREAT) lines.add("No other online Dokkaebi King exists, or defeat the current Dokkaebi King");
        // Uses the same weighting as getEvolutionProgress, so the text and the progress bar agree.
        float progress = this.computeWeightedEvolutionProgress(instance, entity, requirementStage);
        requirements.put(new SimpleRequirement(String.join("\n", lines), progress), progress);
        return requirements;
    }

    /**
     * Each target race gets its own progress figure. A Dokkaebi target is only scored when it is
     * the stage right after the requirement stage.
     */
    public float getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, ManasRace targetRace) {
        Stage requirementStage = this.requirementStageForDisplay(entity);
        if (targetRace instanceof ChickenRace) {
            if (stage == Stage.EGG && entity instanceof ServerPlayer player) {
                int eaten = rawChickenCount(player);
                // Below 32 the count is capped at 99, and above 32 it also lands on 99 (33 eaten
                // gives 103.1, then 99). Only exactly 32 reaches 100. For example, 16 eaten gives
                // 50%.
                float chickenProgress = eaten == 32 ? 100.0F : Math.min(99.0F, (eaten * 100.0F) / 32.0F);
                float epProgress = ratio(EnergyHelper.getMaxEP(player), Stage.EGG.requiredEp);
                // The lower of the two figures wins. For example, 50% chicken and 800 EP (80%)
                // report 50.
                return Math.min(chickenProgress, epProgress);
            }
            return 0.0F;
        }
        if (targetRace instanceof DokkaebiRace target) {
            // A Dokkaebi target other than the immediate next stage reports 0. A target that is
            // neither Chicken nor Dokkaebi falls through to the normal weighted progress.
            if (requirementStage != null && target.stage != requirementStage.next()) return 0.0F;
        }
        if (requirementStage == null || requirementStage.next() == null) return 0.0F;
        return this.computeWeightedEvolutionProgress(instance, entity, requirementStage);
    }

    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        return FeatureConfig.dokkaebiEnabled();
    }

    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        // Runs on the server side only, and only for players.
        if (!FeatureConfig.dokkaebiEnabled() || entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        // Every 200 ticks the stage skills are re-synced, so missing stage skills are relearned
        // and superseded ones forgotten between race changes.
        if (player.tickCount % 200 == 0) this.syncStageIntrinsicSkills(instance, player);
        // Cages owned by this player are ticked on every server tick, whatever the stage.
        DokkaebiIntrinsicSkill.tickOwnedCages(player);
        // Promotion rolls happen only at ADVANCED and only until PROMOTED is set. Eligibility
        // needs 1,000,000 max EP and 50 hosted scenarios.
        if (stage == Stage.ADVANCED && !instance.getOrCreateTag().getBoolean(PROMOTED)) {
            boolean promotionEligible = EnergyHelper.getMaxEP(player) >= stage.requiredEp && ConstellationData.dokkaebiHostedProgress(player) >= stage.requiredHosted;
            CompoundTag promotionTag = instance.getOrCreateTag();
            // Falling out of eligibility discards the accumulated minutes, so the one-hour
            // guarantee restarts from zero.
            if (!promotionEligible) {
                if (promotionTag.contains(PROMOTION_MINUTES)) {
                    promotionTag.remove(PROMOTION_MINUTES);
                    instance.markDirty();
                }
            } else if (player.tickCount % 1200 == 0) {
                // One roll per eligible minute; approval is guaranteed after 60 minutes.
                int minutes = Math.min(60, promotionTag.getInt(PROMOTION_MINUTES) + 1);
                // The counter is capped at 60. After 59 failed rolls the stored value is 59, so
                // the next eligible minute computes 60 and approves without rolling.
                boolean guaranteed = minutes >= 60;
                // Each roll before the guarantee has a 10% chance.
                boolean approved = guaranteed || player.getRandom().nextFloat() < 0.10F;
                if (approved) {
                    // Once set, the flag stops all further rolls and counts as 100% for the
                    // promotion criterion in the weighted progress.
                    promotionTag.putBoolean(PROMOTED, true);
                    promotionTag.remove(PROMOTION_MINUTES);
                    instance.markDirty();
                    player.sendSystemMessage(Component.literal(guaranteed ? "After one hour of review, the Dokkaebi Bureau has guaranteed your promotion to Great Dokkaebi." : "The Dokkaebi Bureau has approved your promotion to Great Dokkaebi.").withStyle(ChatFormatting.GOLD));
                } else {
                    promotionTag.putInt(PROMOTION_MINUTES, minutes);
                    instance.markDirty();
                }
            }
        }

        // Every 20 ticks a King re-claims the throne. If the claim fails, the pending flag makes
        // sure only one demotion message and one scheduled demotion go out. The early return skips
        // the Probability grant and the effects for that tick.
        if (stage == Stage.KING) {
            if (player.tickCount % 20 == 0 && !claimWorldThrone(player)) {
                if (!player.getPersistentData().getBoolean(KING_DEMOTION_PENDING)) {
                    player.getPersistentData().putBoolean(KING_DEMOTION_PENDING, true);
                    player.sendSystemMessage(Component.literal("The Star Stream rejected a duplicate Dokkaebi King. You are being returned to Great Dokkaebi.").withStyle(ChatFormatting.RED));
                    if (player.getServer() != null) {
                        // The race change is queued on the server executor rather than done inside
                        // the tick. The pending flag is cleared only after the demotion attempt,
                        // which allows a later demotion if needed.
                        player.getServer().execute(() -> {
                            applyRace(player, ModRaces.GREAT_DOKKAEBI.get(), "Only one Dokkaebi King may exist in this world.");
                            player.getPersistentData().remove(KING_DEMOTION_PENDING);
                        });
                    }
                }
                return;
            }
            // A one-time grant of 10,000,000,000 Probability, recorded by KING_GRANTED in the
            // instance tag so later ticks skip it.
            if (!instance.getOrCreateTag().getBoolean(KING_GRANTED)) {
                ConstellationData.addProbabilityRaw(player, 10_000_000_000D);
                instance.getOrCreateTag().putBoolean(KING_GRANTED, true);
                instance.markDirty();
                player.sendSystemMessage(Component.literal("Probability Dominion flooded your channel with 10,000,000,000 Probability.").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // A 40-tick Fire Resistance is reapplied on every King tick, so it never runs out
            // while the stage lasts. It shows no particles but keeps its icon.
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false, true));
            // Slowness, mining fatigue, weakness, levitation and blindness are stripped on each
            // King tick, so none of them lasts past a tick.
            clearControlEffects(player);
        }
    }

    /**
     * Only scales the damage and always returns true. EGG takes 20% more, but only from hits with
     * a direct entity. GREAT takes 15% less and KING 25% less, while other stages are unchanged.
     * For example, 10 damage to a King becomes 7.5.
     */
    public boolean onHurt(ManasRaceInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!FeatureConfig.dokkaebiEnabled()) return true;
        if (!amount.isPresent()) return true;
        float incoming = amount.get();
        // Missing, non-finite, zero or negative amounts are left untouched, so the 0.1 floor below
        // never turns a zero hit into damage.
        if (!Float.isFinite(incoming) || incoming <= 0.0F) return true;
        if (stage == Stage.EGG && source.getDirectEntity() != null) amount.set(Math.max(0.1F, incoming * 1.20F));
        else if (stage == Stage.GREAT) amount.set(Math.max(0.1F, incoming * 0.85F));
        else if (stage == Stage.KING) amount.set(Math.max(0.1F, incoming * 0.75F));
        return true;
    }

    /**
     * The race ability toggles flight from INTERMEDIATE upward, and creative and spectator players
     * are ignored. FLIGHT_GRANTED records that this race switched on mayfly, so turning flight off
     * only revokes mayfly the race itself granted.
     */
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
        if (!FeatureConfig.dokkaebiEnabled() || entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        if (player.isCreative() || player.isSpectator()) return;
        if (stage.ordinal() < Stage.INTERMEDIATE.ordinal()) return;
        CompoundTag tag = instance.getOrCreateTag();
        boolean enabledByDokkaebi = tag.getBoolean(FLIGHT_GRANTED);
        boolean enable = !player.getAbilities().flying;
        if (enable) {
            if (!player.getAbilities().mayfly) {
                player.getAbilities().mayfly = true;
                tag.putBoolean(FLIGHT_GRANTED, true);
                instance.markDirty();
            } else if (!enabledByDokkaebi) {
                tag.remove(FLIGHT_GRANTED);
                instance.markDirty();
            }
            player.getAbilities().flying = true;
        } else {
            player.getAbilities().flying = false;
            if (enabledByDokkaebi) {
                player.getAbilities().mayfly = false;
            }
            tag.remove(FLIGHT_GRANTED);
            instance.markDirty();
        }
        // Sends the changed ability flags to the client.
        player.onUpdateAbilities();
    }

    private static String stageDescriptionKey(Stage stage) {
        return switch (stage) {
            case EGG -> "jeremis_tensura.race.dokkaebi_egg.description";
            case LOW -> "jeremis_tensura.race.low_grade_dokkaebi.description";
            case INTERMEDIATE -> "jeremis_tensura.race.intermediate_grade_dokkaebi.description";
            case SEMI_ADVANCED -> "jeremis_tensura.race.semi_advanced_grade_dokkaebi.description";
            case ADVANCED -> "jeremis_tensura.race.advanced_grade_dokkaebi.description";
            case GREAT -> "jeremis_tensura.race.great_dokkaebi.description";
            case KING -> "jeremis_tensura.race.dokkaebi_king.description";
        };
    }

    /**
     * Chooses which stage's thresholds to report. If the entity's stage equals this race's stage,
     * or comes right before it, the entity's own stage is used. Otherwise this race's stage is
     * used, or null if it is KING. For example, a LOW player viewing the INTERMEDIATE race sees
     * LOW's 25,000 EP target. The result is null for non-Dokkaebi entities.
     */
    private Stage requirementStageForDisplay(LivingEntity entity) {
        Stage current = currentStage(entity);
        if (current == null) return null;
        if (current == stage) return current;
        if (current.next() == stage) return current;
        return stage.next() == null ? null : stage;
    }

    /**
     * EP counts for half, and the average of the other criteria for the other half. With no other
     * criteria, as for non-players or LOW, EP alone decides. For example, ADVANCED with 500,000 EP
     * (50%), 50/50 hosted (100%) and no promotion (0%) gives 0.5 × 50 + 0.5 × 50 = 50.
     */
    private float computeWeightedEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, Stage requirementStage) {
        float epProgress = ratio(EnergyHelper.getMaxEP(entity), requirementStage.requiredEp);
        ArrayList<Float> otherProgress = new ArrayList<>();
        if (entity instanceof ServerPlayer player) {
            if (requirementStage.requiredHosted > 0) {
                otherProgress.add(ratio(ConstellationData.dokkaebiHostedProgress(player), requirementStage.requiredHosted));
            }
            if (requirementStage.requiredCompleted > 0) {
                otherProgress.add(ratio(NpcSponsorManager.completedScenarios(player), requirementStage.requiredCompleted));
            }
            if (requirementStage == Stage.ADVANCED) {
                otherProgress.add(instance.getOrCreateTag().getBoolean(PROMOTED) ? 100.0F : 0.0F);
            }
            if (requirementStage == Stage.GREAT) {
                // Full marks when no other King holds or can be found for the throne, and zero
                // otherwise.
                otherProgress.add(hasAnotherKing(player) ? 0.0F : 100.0F);
            }
        }
        if (otherProgress.isEmpty()) {
            return Math.max(0.0F, Math.min(100.0F, epProgress));
        }
        float otherAverage = 0.0F;
        for (float value : otherProgress) otherAverage += value;
        otherAverage /= otherProgress.size();
        float weighted = (epProgress * 0.50F) + (otherAverage * 0.50F);
        return Math.max(0.0F, Math.min(100.0F, weighted));
    }


    /**
     * A challenger qualifies only if both players exist and are distinct, the challenger is GREAT
     * and the other player is KING. The challenger must also have at least 10,000,000 max EP and
     * 75 hosted scenarios.
     */
    public static boolean isQualifiedGreatDokkaebiChallenger(ServerPlayer challenger, ServerPlayer currentKing) {
        if (challenger == null || currentKing == null || challenger.getUUID().equals(currentKing.getUUID())) return false;
        if (currentStage(challenger) != Stage.GREAT || currentStage(currentKing) != Stage.KING) return false;
        return EnergyHelper.getMaxEP(challenger) >= Stage.GREAT.requiredEp
                && ConstellationData.dokkaebiHostedProgress(challenger) >= Stage.GREAT.requiredHosted;
    }

    /**
     * The King is demoted first, and the challenger is raised only if that succeeded. Returns true
     * only when both changes took effect. If only the demotion worked, the old King is told to
     * correct the race by command, and the result is false.
     */
    public static boolean handleKingChallengeDeath(ServerPlayer king, ServerPlayer challenger) {
        if (!isQualifiedGreatDokkaebiChallenger(challenger, king)) return false;
        boolean demoted = applyRace(king, ModRaces.GREAT_DOKKAEBI.get(), "The Star Stream throne was taken. You have been demoted to Great Dokkaebi.");
        boolean ascended = demoted && applyRace(challenger, ModRaces.DOKKAEBI_KING.get(), "You slew the Dokkaebi King and seized the Star Stream throne.");
        if (ascended) {
            if (challenger.getServer() != null) {
                // Hands throne ownership straight to the challenger's UUID, since the ascension
                // has already been checked.
                DokkaebiThroneData.get(challenger.getServer()).force(challenger.getUUID());
            }
            king.sendSystemMessage(Component.literal("The Bureau recognizes " + challenger.getGameProfile().getName() + " as the new Dokkaebi King.").withStyle(ChatFormatting.RED));
            challenger.sendSystemMessage(Component.literal("Probability Dominion accepts your claim. You are now the Dokkaebi King.").withStyle(ChatFormatting.GOLD));
            if (challenger.getServer() != null) {
                challenger.getServer().getPlayerList().broadcastSystemMessage(Component.literal(challenger.getGameProfile().getName() + " has defeated the Dokkaebi King and seized the Star Stream throne!").withStyle(ChatFormatting.GOLD), false);
            }
            return true;
        }
        if (demoted) {
            king.sendSystemMessage(Component.literal("Your throne was broken, but the challenger could not be elevated automatically. Use /tensura edit race if needed.").withStyle(ChatFormatting.YELLOW));
        }
        return false;
    }

    /**
     * First tries the race API. Success there means setRace accepted the race and the player's
     * resulting stage matches the target's stage. If setRace refuses or throws, including a failed
     * cast to DokkaebiRace, it falls back to running the race edit command at permission level 4
     * with output suppressed. The command counts as successful only if the player's race id then
     * equals the target's registry id.
     */
    private static boolean applyRace(ServerPlayer player, ManasRace race, String message) {
        if (player == null || race == null) return false;
        try {
            if (RaceAPI.getRaceFrom(player).setRace(race, false, Component.literal(message))) {
                RaceAPI.getRaceFrom(player).markDirty();
                return currentStage(player) == ((DokkaebiRace) race).stage;
            }
        } catch (Throwable ignored) {
            // Fall back to the race edit command below.
        }
        if (player.getServer() == null) return false;
        ResourceLocation id = race.getRegistryName();
        if (id == null) return false;
        String command = "tensura edit race " + player.getGameProfile().getName() + " set " + id + " false";
        try {
            player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4).withSuppressedOutput(), command);
            return RaceAPI.getRaceFrom(player).getRace().map(instance -> id.equals(instance.getRaceId())).orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when the feature is disabled, the entity has no race, or the race is not a
     * Dokkaebi. Every stage-based helper below treats null as "not a Dokkaebi".
     */
    public static Stage currentStage(LivingEntity entity) {
        if (!FeatureConfig.dokkaebiEnabled()) return null;
        Optional<ManasRaceInstance> current = RaceAPI.getRaceFrom(entity).getRace();
        if (current.isEmpty() || !(current.get().getRace() instanceof DokkaebiRace dokkaebi)) return null;
        return dokkaebi.stage;
    }

    /**
     * Returns -1 for EGG and for non-Dokkaebi entities. The cap jumps from 5 at ADVANCED to 8 at
     * GREAT.
     */
    public static int maximumScenarioGrade(LivingEntity entity) {
        Stage current = currentStage(entity);
        if (current == null) return -1;
        return switch (current) {
            case EGG -> -1;
            case LOW -> 2;
            case INTERMEDIATE -> 3;
            case SEMI_ADVANCED -> 4;
            case ADVANCED -> 5;
            case GREAT -> 8;
            case KING -> 9;
        };
    }

    /**
     * Non-Dokkaebi entities get 2, the same as INTERMEDIATE.
     */
    public static int maximumActiveScenarios(LivingEntity entity) {
        Stage current = currentStage(entity);
        if (current == null) return 2;
        return switch (current) {
            case EGG, LOW -> 1;
            case INTERMEDIATE -> 2;
            case SEMI_ADVANCED -> 3;
            case ADVANCED, GREAT, KING -> 4;
        };
    }

    /**
     * Non-Dokkaebi entities and EGG both get a neutral 1.0.
     */
    public static double probabilityGainMultiplier(LivingEntity entity) {
        Stage current = currentStage(entity);
        if (current == null) return 1.0D;
        return switch (current) {
            case EGG -> 1.00D;
            case LOW, INTERMEDIATE -> 1.10D;
            case SEMI_ADVANCED -> 1.45D;
            case ADVANCED -> 1.60D;
            case GREAT -> 1.75D;
            case KING -> 1.90D;
        };
    }

    /**
     * This and the next two helpers return 0 for a null player instead of passing null on. This
     * one reads the same hosted-progress figure that the evolution checks use.
     */
    public static int hostedScenarios(ServerPlayer player) {
        return player == null ? 0 : ConstellationData.dokkaebiHostedProgress(player);
    }

    public static int exactlyTrackedHostedScenarios(ServerPlayer player) {
        return player == null ? 0 : ConstellationData.dokkaebiHostedScenarios(player);
    }

    public static int failedHostedScenarios(ServerPlayer player) {
        return player == null ? 0 : ConstellationData.dokkaebiFailedHostedProgress(player);
    }

    /**
     * Hosted scenarios needed to leave the entity's current stage. It is 0 for non-Dokkaebi
     * entities and for stages without that criterion, such as LOW or KING.
     */
    public static int requiredHostedForNext(LivingEntity entity) {
        Stage current = currentStage(entity);
        return current == null ? 0 : current.requiredHosted;
    }

    /**
     * A missing key reads as 0, and a negative stored value is clamped to 0.
     */
    public static int rawChickenCount(ServerPlayer player) {
        return player == null ? 0 : Math.max(0, player.getPersistentData().getInt(RAW_CHICKEN_COUNT));
    }

    /**
     * Counts only while the player is an Egg, and returns 0 when the call is ignored. There is no
     * upper cap, so a 33rd chicken is stored as 33, triggers the warning and makes
     * getDefaultEvolution fall back to LOW.
     */
    public static int recordRawChickenEaten(ServerPlayer player) {
        if (player == null || currentStage(player) != Stage.EGG) return 0;
        int next = rawChickenCount(player) + 1;
        player.getPersistentData().putInt(RAW_CHICKEN_COUNT, next);
        if (next == 32) {
            player.sendSystemMessage(Component.literal("You have eaten exactly 32 raw chicken as a Dokkaebi Egg. Your next evolution can become Chicken.").withStyle(ChatFormatting.GOLD));
        } else if (next > 32) {
            player.sendSystemMessage(Component.literal("You ate more than exactly 32 raw chicken as a Dokkaebi Egg. Chicken evolution is no longer exact.").withStyle(ChatFormatting.RED));
        } else {
            player.sendSystemMessage(Component.literal("Dokkaebi Egg raw chicken count: " + next + "/32").withStyle(ChatFormatting.YELLOW));
        }
        return next;
    }

    private static void clearControlEffects(ServerPlayer player) {
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.removeEffect(MobEffects.DIG_SLOWDOWN);
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.LEVITATION);
        player.removeEffect(MobEffects.BLINDNESS);
    }

    private Stage requirementStageForThisTarget(LivingEntity entity) {
        Stage current = currentStage(entity);
        if (current != null && current.next() == stage) return current;
        return stage.next() != null ? stage : null;
    }

    /**
     * KING maps to null, which callers treat as "no further evolution".
     */
    private ManasRace nextRace() {
        return switch (stage) {
            case EGG -> ModRaces.LOW_GRADE_DOKKAEBI.get();
            case LOW -> ModRaces.INTERMEDIATE_GRADE_DOKKAEBI.get();
            case INTERMEDIATE -> ModRaces.SEMI_ADVANCED_GRADE_DOKKAEBI.get();
            case SEMI_ADVANCED -> ModRaces.ADVANCED_GRADE_DOKKAEBI.get();
            case ADVANCED -> ModRaces.GREAT_DOKKAEBI.get();
            case GREAT -> ModRaces.DOKKAEBI_KING.get();
            case KING -> null;
        };
    }

    private ManasRace previousRace() {
        return switch (stage) {
            case EGG -> null;
            case LOW -> ModRaces.DOKKAEBI_EGG.get();
            case INTERMEDIATE -> ModRaces.LOW_GRADE_DOKKAEBI.get();
            case SEMI_ADVANCED -> ModRaces.INTERMEDIATE_GRADE_DOKKAEBI.get();
            case ADVANCED -> ModRaces.SEMI_ADVANCED_GRADE_DOKKAEBI.get();
            case GREAT -> ModRaces.ADVANCED_GRADE_DOKKAEBI.get();
            case KING -> ModRaces.GREAT_DOKKAEBI.get();
        };
    }

    /**
     * Called on race set and evolution. A King whose claim fails is demoted on the server
     * executor, unless a demotion is already pending. Any other stage releases this player's
     * throne entry and clears a leftover pending flag.
     */
    private void enforceWorldThrone(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        DokkaebiThroneData throne = DokkaebiThroneData.get(player.getServer());
        if (stage == Stage.KING) {
            if (!throne.claim(player.getUUID()) && !player.getPersistentData().getBoolean(KING_DEMOTION_PENDING)) {
                player.getPersistentData().putBoolean(KING_DEMOTION_PENDING, true);
                player.getServer().execute(() -> {
                    applyRace(player, ModRaces.GREAT_DOKKAEBI.get(), "Only one Dokkaebi King may exist in this world.");
                    player.getPersistentData().remove(KING_DEMOTION_PENDING);
                });
            }
        } else {
            throne.release(player.getUUID());
            player.getPersistentData().remove(KING_DEMOTION_PENDING);
        }
    }

    /**
     * False when there is no server, so a King without a server is treated as having lost the
     * throne.
     */
    private static boolean claimWorldThrone(ServerPlayer player) {
        return player != null && player.getServer() != null && DokkaebiThroneData.get(player.getServer()).claim(player.getUUID());
    }

    /**
     * The requester is never counted against itself. A recorded owner who is online but no longer
     * KING is released, and the online players are then rescanned. A recorded owner who is offline
     * still counts as another King. With no owner, the first online King found is given the
     * throne, and the result is true unless that King is the requester.
     */
    private static boolean hasAnotherKing(ServerPlayer requester) {
        if (requester == null || requester.getServer() == null) return false;
        DokkaebiThroneData throne = DokkaebiThroneData.get(requester.getServer());
        UUID owner = throne.owner();
        if (owner != null) {
            if (owner.equals(requester.getUUID())) return false;
            ServerPlayer onlineOwner = requester.getServer().getPlayerList().getPlayer(owner);
            if (onlineOwner != null && currentStage(onlineOwner) != Stage.KING) {
                throne.release(owner);
                owner = null;
            }
        }
        if (owner == null) {
            for (ServerPlayer online : requester.getServer().getPlayerList().getPlayers()) {
                if (currentStage(online) == Stage.KING) {
                    throne.claim(online.getUUID());
                    return !online.getUUID().equals(requester.getUUID());
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Percentage of required, capped at 100 but not floored. A requirement of zero or less counts
     * as complete. For example, 12,500 of 25,000 gives 50.
     */
    private static float ratio(double current, double required) {
        if (required <= 0.0D) return 100.0F;
        return (float) Math.min(100.0D, (current * 100.0D) / required);
    }

    /**
     * Whole values print without a decimal part, and fractional values print as-is.
     */
    private static String format(double value) {
        if (Math.rint(value) == value) return String.valueOf((long) value);
        return String.valueOf(value);
    }

    /**
     * Columns in order: id, registry path, display name, health, spiritual health, scale, preview
     * size, magicule min/max, aura min/max, attack, attack speed, knockback resistance and
     * movement speed. The last three are the EP, hosted and completed counts needed to leave that
     * stage. Declaration order defines the ordinals used in the stage comparisons.
     */
    public enum Stage {
        EGG("egg", "dokkaebi_egg", "Dokkaebi Egg", 10.0D, 30.0D, 0.35D, -0.75D, 100.0D, 150.0D, 500.0D, 750.0D, 0.5D, 3.0D, 0.0D, 0.08D, 1_000.0D, 0, 0,
                "A fragile unhatched channel operator. It cannot host scenarios yet, but it can sense beings through the Star Stream and evolves at 1,000 EP."),
        LOW("low", "low_grade_dokkaebi", "Low-grade Dokkaebi", 20.0D, 80.0D, 0.50D, -0.55D, 700.0D, 950.0D, 1_200.0D, 1_800.0D, 1.0D, 4.0D, 0.05D, 0.11D, 25_000.0D, 0, 0,
                "A young Dokkaebi with a small channel, Dokkaebi Cap and D-grade scenarios. Evolves at 25,000 EP."),
        INTERMEDIATE("intermediate", "intermediate_grade_dokkaebi", "Intermediate-grade Dokkaebi", 35.0D, 150.0D, 0.70D, -0.30D, 2_500.0D, 4_000.0D, 4_000.0D, 6_000.0D, 2.0D, 4.2D, 0.10D, 0.12D, 150_000.0D, 20, 0,
                "Can host C-grade scenarios and fly with the race hotkey. Evolves at 150,000 EP after hosting and clearing 20 scenarios."),
        SEMI_ADVANCED("semi_advanced", "semi_advanced_grade_dokkaebi", "Semi-Advanced-grade Dokkaebi", 60.0D, 300.0D, 1.00D, 0.00D, 10_000.0D, 16_000.0D, 15_000.0D, 24_000.0D, 5.0D, 4.5D, 0.20D, 0.13D, 500_000.0D, 30, 5,
                "A more humanoid Dokkaebi that can enforce Probability and host B-grade/chained scenarios. Evolves at 500,000 EP after 30 hosted and 5 completed scenarios."),
        ADVANCED("advanced", "advanced_grade_dokkaebi", "Advanced-grade Dokkaebi", 200.0D, 800.0D, 1.20D, 0.20D, 80_000.0D, 200_000.0D, 80_000.0D, 200_000.0D, 10.0D, 4.8D, 0.35D, 0.14D, 1_000_000.0D, 50, 0,
                "A-grade scenario access and Enforcer's Punishment. Evolves at 1,000,000 EP after 50 hosted and cleared scenarios plus Bureau promotion."),
        GREAT("great", "great_dokkaebi", "Great Dokkaebi", 500.0D, 2_000.0D, 2.00D, 1.00D, 500_000.0D, 1_000_000.0D, 400_000.0D, 850_000.0D, 20.0D, 5.0D, 0.55D, 0.15D, 10_000_000.0D, 75, 0,
                "Narrative-grade scenario access, Bureau Detention and Probability Judgment. Evolves at 10,000,000 EP after 75 hosted and cleared scenarios if the throne is free, or by killing the current King after meeting the other requirements."),
        /**
         * KING's zero EP requirement is never used as a threshold, because next() returns null for
         * it.
         */
        KING("king", "dokkaebi_king", "Dokkaebi King", 1_000.0D, 10_000.0D, 1.00D, 0.00D, 4_500_000.0D, 5_500_000.0D, 2_500_000.0D, 4_000_000.0D, 25.0D, 5.2D, 0.80D, 0.16D, 0.0D, 0, 0,
                "The sovereign of the Star Stream. It can host Mythical scenarios, receives Probability Dominion and uses Royal Enforcement plus Executive Bureau Detention.");

        private final String id;
        private final String registryPath;
        private final String displayName;
        private final double hp;
        private final double shp;
        private final double scale;
        private final double previewSize;
        private final double minMagicule;
        private final double maxMagicule;
        private final double minAura;
        private final double maxAura;
        private final double attackDamage;
        private final double attackSpeed;
        private final double knockbackResistance;
        private final double movementSpeed;
        private final double requiredEp;
        private final int requiredHosted;
        private final int requiredCompleted;
        private final String description;

        Stage(String id, String registryPath, String displayName, double hp, double shp, double scale, double previewSize, double minMagicule, double maxMagicule, double minAura, double maxAura, double attackDamage, double attackSpeed, double knockbackResistance, double movementSpeed, double requiredEp, int requiredHosted, int requiredCompleted, String description) {
            this.id = id;
            this.registryPath = registryPath;
            this.displayName = displayName;
            this.hp = hp;
            this.shp = shp;
            this.scale = scale;
            this.previewSize = previewSize;
            this.minMagicule = minMagicule;
            this.maxMagicule = maxMagicule;
            this.minAura = minAura;
            this.maxAura = maxAura;
            this.attackDamage = attackDamage;
            this.attackSpeed = attackSpeed;
            this.knockbackResistance = knockbackResistance;
            this.movementSpeed = movementSpeed;
            this.requiredEp = requiredEp;
            this.requiredHosted = requiredHosted;
            this.requiredCompleted = requiredCompleted;
            this.description = description;
        }

        /**
         * A straight chain with no branches. The Chicken branch exists only at the race level, not
         * in Stage.
         */
        private Stage next() {
            return switch (this) {
                case EGG -> LOW;
                case LOW -> INTERMEDIATE;
                case INTERMEDIATE -> SEMI_ADVANCED;
                case SEMI_ADVANCED -> ADVANCED;
                case ADVANCED -> GREAT;
                case GREAT -> KING;
                case KING -> null;
            };
        }
    }

    /**
     * Exposes the stage row as the template's default config, and swim speed is always 0.
     */
    private static final class StageDefaultConfig extends RaceConfig.Default {
        private final Stage stage;
        private StageDefaultConfig(Stage stage) { this.stage = stage; }
        public double getMinAura() { return stage.minAura; }
        public double getMaxAura() { return stage.maxAura; }
        public double getMinMagicule() { return stage.minMagicule; }
        public double getMaxMagicule() { return stage.maxMagicule; }
        public double getSize() { return stage.previewSize; }
        public double getMaxHealth() { return stage.hp; }
        public double getMaxSpiritualHealth() { return stage.shp; }
        public double getAttack() { return stage.attackDamage; }
        public double getAttackSpeed() { return stage.attackSpeed; }
        public double getKnockbackResistance() { return stage.knockbackResistance; }
        public double getMovementSpeed() { return stage.movementSpeed; }
        public double getSwimSpeed() { return 0.0D; }
    }

    /**
     * Holds text and progress fixed at construction; both getters ignore their instance and entity
     * arguments, so a new requirement must be built to show updated progress.
     */
    private static final class SimpleRequirement extends EvolutionRequirement {
        private final Component component;
        private final float progress;
        private SimpleRequirement(String text, float progress) {
            super();
            this.component = Component.literal(text);
            this.progress = progress;
        }
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) { return this.progress; }
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return this.component; }
    }
}
