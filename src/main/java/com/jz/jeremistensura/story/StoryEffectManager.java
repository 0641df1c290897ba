/*
 * Turns a player's equipped minor and major stories, an awakened giant story and a displayed title
 * into numeric bonuses, then applies them to attributes, outgoing and incoming damage, healing,
 * energy, skill cooldowns, skill learning and fatal-hit survival. activeEffects gathers every
 * effect definition of a requested type with a weight, bonus folds those by stacking mode and caps
 * them, and rawValue just sums them. init registers skill event hooks once; reapply and clear
 * manage transient attribute modifiers. The ACTIVATE_SKILL hook queues copied-skill refunds in a
 * static per-player map that tickSpecialEffects settles a tick later, and the REMOVE_SKILL hook
 * saves a lost temporary skill for tickSpecialEffects to re-learn.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.nebula.NebulaScenario;
import com.jz.jeremistensura.nebula.NebulaScenarioManager;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.BountyScenarioManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class StoryEffectManager {
    /**
     * Guards init so each listener is registered once; a second registration would, for example,
     * roll the extra cooldown step twice per tick.
     */
    private static boolean initialized;

    private StoryEffectManager() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        SkillEvents.SKILL_UPDATE_COOLDOWN.register((instance, entity, hand, previous, next) -> {
            // Skips non-players, missing target values and cooldowns that were already at zero, so
            // only a running cooldown can be shortened.
            if (!(entity instanceof ServerPlayer player) || next == null || next.isEmpty() || previous <= 0) {
                return EventResult.pass();
            }
            double reduction = cooldownReduction(player);
            if (reduction <= 0.0) {
                return EventResult.pass();
            }
            // Chance of an extra cooldown tick so the average cooldown shrinks by the reduction ratio.
            double extraStepChance = Math.min(1.0, reduction / Math.max(0.01, 1.0 - reduction));
            // Worked case: reduction 0.25 gives chance 0.25 / 0.75 = 1/3, so the timer drops by
            // 4/3 per tick on average and finishes in 0.75 of its time. At 0.5 the chance reaches
            // 1, so reductions above 0.5 cannot shorten cooldowns further; the 0.01 floor avoids
            // dividing by zero at full reduction.
            if (player.getRandom().nextDouble() < extraStepChance) {
                next.set(Math.max(0, next.get() - 1));
            }
            return EventResult.pass();
        });
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, racialSkill, learningRequirement, currentMastery) -> {
            if (!(entity instanceof ServerPlayer player) || currentMastery == null || currentMastery.isEmpty()) {
                return EventResult.pass();
            }
            double before = instance.getMastery();
            double after = currentMastery.get();
            // Only a negative mastery that is rising counts as learning progress; the rise is
            // scaled by the acquisition bonus. Example: before -50, after -40, multiplier 1.5
            // gives bonus 0.5 and a new value of -40 + 10 * 0.5 = -35.
            if (before < 0.0 && after > before) {
                double bonus = Math.max(0.0, skillAcquisitionMultiplier(player) - 1.0);
                if (bonus > 0.0) {
                    currentMastery.set(after + (after - before) * bonus);
                }
            }
            return EventResult.pass();
        });
        SkillEvents.REMOVE_SKILL.register((instance, entity, reason) -> {
            // A temporary skill being removed is stored as NBT when the player has a restore
            // effect, so tickSpecialEffects can learn it again later.
            if (entity instanceof ServerPlayer player
                    && instance.isTemporarySkill()
                    && rawValue(player, "restore_lost_copied_skill") > 0.0) {
                PlayerStoryData data = PlayerStoryData.get(player);
                data.rememberLostCopiedSkill(instance.toNBT());
                data.save();
            }
            return EventResult.pass();
        });
        SkillEvents.ACTIVATE_SKILL.register((skill, entity, maxUseDuration, mode) -> {
            // Only activations with maxUseDuration 0 are handled, since the refund is computed
            // from a single magicule cost.
            if (!(entity instanceof ServerPlayer player) || skill == null || skill.isEmpty() || maxUseDuration != 0) {
                return EventResult.pass();
            }
            ManasSkillInstance instance = skill.get();
            double multiplier = copiedSkillCostMultiplier(player);
            // A multiplier below 0.999 means some discount applies. Example: cost 100 with
            // multiplier 0.7 queues a refund of 30.
            if (instance.isTemporarySkill() && multiplier < 0.999 && instance.getSkill() instanceof Skill tensuraSkill) {
                double baseCost = Math.max(0.0, tensuraSkill.getMagiculeCost(player, instance, mode));
                if (baseCost <= 0.0) {
                    return EventResult.pass();
                }
                // Called before the put so refunds left from a previous server object are
                // discarded first.
                ensureRuntimeServer(player.getServer());
                double before = TensuraStorages.getExistenceFrom(player).getMagicule();
                // The refund is settled on the next tick, once the real magicule cost has been deducted.
                COPIED_SKILL_REFUNDS.put(
                        player.getUUID(),
                        new PendingRefund(player.level().getGameTime() + 1L, before, baseCost * (1.0 - multiplier)));
            }
            return EventResult.pass();
        });
    }
    /**
     * Pending copied-skill refunds keyed by player UUID; written by the activation hook, read and
     * removed in tickSpecialEffects, and dropped by clearTransient.
     */
    private static final Map<UUID, PendingRefund> COPIED_SKILL_REFUNDS = new HashMap<>();
    /**
     * The server object the refund map belongs to; seeing a different one clears the map so stale
     * entries do not carry over.
     */
    private static MinecraftServer activeRuntimeServer;
    private static void ensureRuntimeServer(MinecraftServer server) {
        // A null server leaves the map untouched, so callers without a server never wipe pending
        // refunds.
        if (server == null || activeRuntimeServer == server) {
            return;
        }
        COPIED_SKILL_REFUNDS.clear();
        activeRuntimeServer = server;
    }

    /**
     * Drops the player's pending refund, for example when that player's transient state must not
     * survive.
     */
    public static void clearTransient(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ensureRuntimeServer(player.getServer());
        COPIED_SKILL_REFUNDS.remove(player.getUUID());
    }

    /**
     * Fixed modifier ids let apply and remove find and replace the exact modifier this class
     * added, leaving other modifiers on the same attribute alone.
     */
    private static final ResourceLocation MAX_HP = id("story_max_hp");
    private static final ResourceLocation MAX_SHP = id("story_max_shp");
    private static final ResourceLocation MAX_MP = id("story_max_mp");
    private static final ResourceLocation MAX_AP = id("story_max_ap");
    private static final ResourceLocation MOVE_SPEED = id("story_movement_speed");
    private static final ResourceLocation ATTACK_SPEED = id("story_attack_speed");
    private static final ResourceLocation MP_REGEN = id("story_mp_regeneration");
    private static final ResourceLocation AURA_REGEN = id("story_aura_regeneration");
    private static final ResourceLocation SHP_REGEN = id("story_shp_regeneration");
    private static final ResourceLocation MASTERY_GAIN = id("story_mastery_gain");
    private static final ResourceLocation LEARNING_GAIN = id("story_learning_gain");

    /**
     * Each attribute gets one modifier whose value is the capped story bonus, so a
     * max_hp_multiplier bonus of 0.2 turns max health into 1.2 times its total.
     */
    public static void reapply(ServerPlayer player) {
        if (player == null) {
            return;
        }
        apply(player.getAttribute(Attributes.MAX_HEALTH), MAX_HP, bonus(player, "max_hp_multiplier"));
        apply(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), MAX_SHP, bonus(player, "max_shp_multiplier"));
        apply(player.getAttribute(TensuraAttributes.MAX_MAGICULE), MAX_MP, bonus(player, "max_mp_multiplier"));
        apply(player.getAttribute(TensuraAttributes.MAX_AURA), MAX_AP, bonus(player, "max_ap_multiplier"));
        apply(player.getAttribute(Attributes.MOVEMENT_SPEED), MOVE_SPEED, bonus(player, "movement_speed_multiplier"));
        apply(player.getAttribute(Attributes.ATTACK_SPEED), ATTACK_SPEED, bonus(player, "attack_speed_multiplier"));
        apply(player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), MP_REGEN, bonus(player, "mp_regeneration_multiplier"));
        apply(player.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), AURA_REGEN, bonus(player, "aura_regeneration_multiplier"));
        apply(player.getAttribute(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION), SHP_REGEN, bonus(player, "shp_regeneration_multiplier"));
        apply(player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY_GAIN, bonus(player, "mastery_gain_multiplier"));
        apply(player.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING_GAIN, bonus(player, "skill_learning_speed_multiplier"));
        // Lowering a maximum does not lower the current value, so health and energy are clamped
        // after the new modifiers are in place.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        clampEnergy(player);
    }

    /**
     * Removes all eleven story modifiers, then clamps magicule and aura to the possibly lower
     * maximums.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        remove(player.getAttribute(Attributes.MAX_HEALTH), MAX_HP);
        remove(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), MAX_SHP);
        remove(player.getAttribute(TensuraAttributes.MAX_MAGICULE), MAX_MP);
        remove(player.getAttribute(TensuraAttributes.MAX_AURA), MAX_AP);
        remove(player.getAttribute(Attributes.MOVEMENT_SPEED), MOVE_SPEED);
        remove(player.getAttribute(Attributes.ATTACK_SPEED), ATTACK_SPEED);
        remove(player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), MP_REGEN);
        remove(player.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), AURA_REGEN);
        remove(player.getAttribute(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION), SHP_REGEN);
        remove(player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY_GAIN);
        remove(player.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING_GAIN);
        clampEnergy(player);
    }

    public static void modifySpiritualDamage(
            LivingEntity target,
            Entity immediateSource,
            Changeable<Float> amount,
            Changeable<DamageSource> source) {
        // The damage source's entity is preferred over the immediate source, so projectile or
        // indirect hits are credited to the player behind them.
        DamageSource finalSource = source != null && !source.isEmpty() ? source.get() : null;
        Entity actualSource = finalSource == null ? immediateSource : finalSource.getEntity();
        // Bonuses only apply to a player hitting someone else with an active paid service whose
        // hit passes the anti-farm check; the source message id, or "spiritual" when no source is
        // given, is passed to that check.
        if (!(actualSource instanceof ServerPlayer attacker)
                || attacker == target
                || amount == null
                || amount.isEmpty()
                || !PaidServiceManager.isActive(attacker)
                || !StoryAntiFarm.validDamage(
                        attacker,
                        target,
                        finalSource == null ? "spiritual" : finalSource.getMsgId())) {
            return;
        }
        float changed = modifyDamage(attacker, target, finalSource, Math.max(0.0F, amount.get()));
        amount.set(changed);
        double currentShp = Math.max(0.0, TensuraStorages.getExistenceFrom(target).getSpiritualHealth());
        // The reported amount is capped by the target's spiritual health as read here. Example: a
        // modified hit of 30 against 12 SHP dispatches a value of 12.
        double applied = Math.min(currentShp, Math.max(0.0, changed));
        // Hits that land nothing neither mark combat nor dispatch an event.
        if (applied <= 0.0) {
            return;
        }
        StoryManager.markCombat(attacker);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SHP_DAMAGE_DEALT, attacker)
                .target(target)
                .source(actualSource)
                .value(applied)
                .build());
    }

    /**
     * Without a source there is no ability-family bonus and no boss reduction for the defender.
     */
    public static float modifyDamage(
            ServerPlayer attacker,
            LivingEntity target,
            float incoming) {
        return modifyDamage(attacker, target, null, incoming);
    }

    public static float modifyDamage(
            ServerPlayer attacker,
            LivingEntity target,
            DamageSource source,
            float incoming) {
        // Negative input is treated as zero; base is kept so defender resistance can scale only
        // the part added by attacker bonuses.
        double base = Math.max(0.0, incoming);
        double result = base;
        // Attacker factors multiply one after another. Example: base 10, damage_multiplier 0.2 and
        // magic_damage_multiplier 0.5 give 10 * 1.2 * 1.5 = 18.
        if (attacker != null) {
            result *= 1.0 + bonus(attacker, "damage_multiplier");
            String family = abilityFamily(source);
            if (!family.isBlank()) {
                result *= 1.0 + bonus(attacker, family + "_damage_multiplier");
            }
            if (isInScenario(attacker)) {
                result *= 1.0 + bonus(attacker, "scenario_damage_multiplier");
            }
            if (isAloneInScenario(attacker)) {
                result *= 1.0 + bonus(attacker, "scenario_solo_damage_multiplier");
            }
            // A target counts as a boss with 100 or more max health, as a manifestation, or as a
            // scenario or world scenario boss.
            if (target.getMaxHealth() >= 100.0F
                    || ManifestationManager.isManifestation(target)
                            || ScenarioManager.isScenarioBoss(target) || WorldScenarioManager.isScenarioBoss(target)) {
                result *= 1.0 + bonus(attacker, "damage_against_boss_or_manifestation");
            }
            var targetId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            // Matches the configured "entity" against the full id such as minecraft:zombie or the
            // bare path zombie. These values skip bonus(), so no per-type cap applies and the
            // transcendence multiplier is applied here instead.
            for (WeightedEffect weighted : activeEffects(attacker, "damage_against_entity_type")) {
                String wanted = StoryDefinition.string(weighted.effect().config(), "entity", "");
                if (targetId != null && (wanted.equals(targetId.toString()) || wanted.equals(targetId.getPath()))) {
                    result *= 1.0 + interpreted(weighted.effect()) * weighted.weight()
                            * TranscendenceManager.ownStoryMultiplier(attacker);
                }
            }
            result *= NemesisStoryManager.damageMultiplier(attacker, target);
            // An instant kill or execute overrides every earlier factor with Float.MAX_VALUE.
            if (NemesisStoryManager.canInstantKill(attacker, target)) {
                result = Float.MAX_VALUE;
            }
            double execute = bonus(attacker, "execute_below_health_percent");
            // Example: execute 0.1 against a target at 8 of 100 health gives 0.08, which is at or
            // below 0.1, so the hit becomes lethal; the max of 1 avoids dividing by zero, and
            // NpcDokkaebiEntity targets are exempt.
            if (!(target instanceof NpcDokkaebiEntity)
                    && execute > 0.0
                    && target.getHealth() / Math.max(1.0F, target.getMaxHealth()) <= execute) {
                result = Float.MAX_VALUE;
            }
        }
        if (target instanceof ServerPlayer defender) {
            double enduranceResistance = TranscendenceManager.hostileStoryResistance(defender);
            // Resistance shrinks only the gain from attacker bonuses. Example: base 10, boosted
            // 18, resistance 0.5 gives 10 + 8 * 0.5 = 14; with no attacker, result equals base and
            // nothing changes.
            result = base + (result - base) * (1.0 - enduranceResistance);
            double reduction = bonus(defender, "damage_reduction")
                    + nearbyAllyReduction(defender, attacker);
            // The defender's own reduction and the strongest nearby ally reduction are summed and
            // capped again. Example: 0.3 + 0.2 = 0.5 under a cap of 0.6 multiplies damage by 0.5.
            result *= 1.0 - Math.min(StoryConfig.damageReductionCap(), reduction);
            if (isInScenario(defender)) {
                result *= 1.0 - Math.min(0.95, bonus(defender, "scenario_damage_reduction"));
            }
            // Boss reduction needs a source entity, so it never applies through the source-less
            // overload.
            Entity directAttacker = source == null ? null : source.getEntity();
            if (directAttacker instanceof LivingEntity livingAttacker && isBoss(livingAttacker)) {
                result *= 1.0 - Math.min(0.95, bonus(defender, "boss_damage_reduction"));
            }
        }
        return (float) Math.max(0.0, result);
    }

    public static float modifyHealing(ServerPlayer player, float incoming) {
        // A negative total multiplier cannot produce negative healing because of the zero floor.
        double result = incoming * (1.0 + bonus(player, "healing_received_multiplier"));
        return (float) Math.max(0.0, result);
    }

    public static void applyLifeSteal(ServerPlayer attacker, float finalDamage) {
        if (attacker == null || finalDamage <= 0.0F || !attacker.isAlive()) {
            return;
        }
        // The ratio is capped by StoryEffectRegistry.cap with 0.25 passed as the fallback.
        // Example: 40 final damage at ratio 0.1 heals 4.
        double ratio = Math.min(StoryEffectRegistry.cap("life_steal", 0.25), bonus(attacker, "life_steal"));
        if (ratio <= 0.0) {
            return;
        }
        attacker.heal((float) Math.max(0.0, finalDamage * ratio));
    }

    public static float modifyHealingDone(ServerPlayer healer, float incoming) {
        double result = incoming * (1.0 + bonus(healer, "healing_done_multiplier"));
        return (float) Math.max(0.0, result);
    }

    public static double epGainBonus(ServerPlayer player) {
        // bonus() already caps by epGainCap scaled by transcendence; this caps again at the
        // unscaled config cap and never above 0.5.
        return Math.min(0.5, Math.min(StoryConfig.epGainCap(), bonus(player, "ep_gain_multiplier")));
    }

    public static double scenarioRewardMultiplier(ServerPlayer player) {
        double value = bonus(player, "scenario_reward_multiplier");
        // Inside a scenario the player gets the highest reward bonus among themselves and allied
        // scenario players within 64 blocks, not a sum. Example: own 0.1 and ally 0.3 give 1.3.
        if (isInScenario(player)) {
            for (ServerPlayer ally : player.serverLevel().players()) {
                if (ally == player
                        || ally.distanceToSqr(player) > 64.0 * 64.0) {
                    continue;
                }
                if (isInScenario(ally) && isStoryAlly(player, ally)) {
                    value = Math.max(value, bonus(ally, "scenario_reward_multiplier"));
                }
            }
        }
        return 1.0 + value;
    }

    public static double sponsorFavorMultiplier(ServerPlayer player) {
        return 1.0 + bonus(player, "sponsor_favor_multiplier");
    }

    public static double probabilityCostMultiplier(ServerPlayer player) {
        // The bonus lowers the cost factor with a floor of 0.05. Example: bonus 0.3 gives 0.7.
        return Math.max(0.05, 1.0 - bonus(player, "probability_cost_multiplier"));
    }

    public static double copiedSkillCostMultiplier(ServerPlayer player) {
        // The same factor drives the activation hook, where anything below 0.999 queues a magicule
        // refund.
        return Math.max(0.05, 1.0 - bonus(player, "copied_skill_cost_multiplier"));
    }

    public static double skillAcquisitionMultiplier(ServerPlayer player) {
        return 1.0 + bonus(player, "skill_acquisition_multiplier");
    }

    public static double summonStatMultiplier(ServerPlayer player) {
        return 1.0 + bonus(player, "summon_stat_multiplier");
    }

    public static double appraisalRangeMultiplier(ServerPlayer player) {
        return 1.0 + bonus(player, "appraisal_range_multiplier");
    }

    public static double domainBarrierDamageMultiplier(ServerPlayer player) {
        // Floored at 0, so a reduction of 1 or more removes barrier damage entirely.
        return Math.max(0.0, 1.0 - bonus(player, "domain_barrier_damage_reduction"));
    }

    public static int scenarioFailureGraceSeconds(ServerPlayer player) {
        // Uses rawValue, so the summed seconds are neither interpreted nor capped; negatives
        // become 0 and the rest is rounded.
        return (int) Math.round(Math.max(0.0, rawValue(player, "scenario_failure_grace_seconds")));
    }

    public static double cooldownReduction(ServerPlayer player) {
        // The cooldown hook turns this into at most one extra step per tick, so effective
        // reduction stops at 0.5 whatever the cap.
        return Math.min(StoryConfig.cooldownReductionCap(), bonus(player, "cooldown_reduction"));
    }

    public static boolean showsGiantStoryGrade(ServerPlayer player) {
        // Both flags use rawValue and are true when the weighted sum is positive.
        return rawValue(player, "show_giant_story_grade") > 0.0;
    }

    public static boolean revealsHiddenScenarioInfo(ServerPlayer player) {
        return rawValue(player, "reveal_hidden_scenario_info") > 0.0;
    }

    public static boolean tryFatalSurvival(ServerPlayer player) {
        // Each fatal_survival source keeps its own cooldown key; the first one off cooldown saves
        // the player and the rest are left for later hits.
        List<WeightedEffect> effects = activeEffects(player, "fatal_survival");
        if (effects.isEmpty()) {
            return false;
        }
        long now = player.level().getGameTime();
        PlayerStoryData data = PlayerStoryData.get(player);
        for (WeightedEffect weighted : effects) {
            StoryEffectDefinition effect = weighted.effect();
            String cooldownKey = "Fatal_" + weighted.source().getNamespace() + "_" + weighted.source().getPath();
            if (data.cooldown(cooldownKey) > now) {
                continue;
            }
            // Defaults: 24000 ticks of cooldown, at least 1, and 1 percent of max health. Example:
            // max 40 and remaining_hp_percent 0.25 restores 10 health; the result is never below
            // 1.
            int cooldown = intValue(effect.config(), "cooldown", 24000);
            double remaining = decimalValue(effect.config(), "remaining_hp_percent", 0.01);
            data.setCooldown(cooldownKey, now + Math.max(1, cooldown));
            data.save();
            player.setHealth(Math.max(1.0F, (float) (player.getMaxHealth() * Math.max(0.0, remaining))));
            return true;
        }
        return false;
    }

    public static void onFatalSurvival(ServerPlayer player) {
        // Restores a fraction of max magicule capped at the maximum, then adds any configured
        // buffs.
        double mpRestore = bonus(player, "mp_restore_on_fatal_survival");
        if (mpRestore > 0.0) {
            var existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player),
                    existence.getMagicule() + EnergyHelper.getMaxMagicule(player) * mpRestore));
            existence.markDirty();
        }
        applyConfiguredBuffs(player, "temporary_buff_on_fatal_survival");
    }

    public static void onKill(ServerPlayer player) {
        // Energy and health restore run before the kill buffs are applied.
        restoreOnKill(player);
        applyConfiguredBuffs(player, "temporary_buff_on_kill");
    }

    public static void tickLowHealth(ServerPlayer player) {
        // At or below 20 percent health, each call adds the configured low-health buffs again; the
        // max of 1 guards a zero maximum.
        if (player.getHealth() / Math.max(1.0F, player.getMaxHealth()) <= 0.2F) {
            applyConfiguredBuffs(player, "temporary_buff_on_low_hp");
        }
    }

    public static void tickSpecialEffects(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        ensureRuntimeServer(player.getServer());
        // Heals a fraction of max health per call, capped by the registry with 0.02 as fallback,
        // and skipped while the persistent JeremisNoHealUntil game time has not passed. Example:
        // max 20 at 0.01 heals 0.2.
        double healthRegen = Math.min(StoryEffectRegistry.cap("health_regeneration_multiplier", 0.02),
                bonus(player, "health_regeneration_multiplier"));
        if (healthRegen > 0.0
                && player.getHealth() < player.getMaxHealth()
                && player.getPersistentData().getLong("JeremisNoHealUntil") <= player.level().getGameTime()) {
            player.heal((float) Math.max(0.0, player.getMaxHealth() * healthRegen));
        }
        PendingRefund pending = COPIED_SKILL_REFUNDS.get(player.getUUID());
        long now = player.level().getGameTime();
        // A refund is settled only once its ready tick has been reached, then removed so it is
        // paid at most once.
        if (pending != null && now >= pending.readyAt()) {
            COPIED_SKILL_REFUNDS.remove(player.getUUID());
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            double current = existence.getMagicule();
            // Never refund more than was actually spent since activation.
            double spent = Double.isFinite(current) && Double.isFinite(pending.magiculeBefore())
                    ? Math.max(0.0, pending.magiculeBefore() - current)
                    : 0.0;
            // Example: magicule 500 before and 400 now means 100 spent; a pending 30 refunds 30,
            // while a pending 150 refunds only 100. Non-finite values refund nothing.
            double refund = Double.isFinite(pending.refund())
                    ? Math.min(spent, Math.max(0.0, pending.refund()))
                    : 0.0;
            if (refund > 0.0) {
                existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), existence.getMagicule() + refund));
                existence.markDirty();
            }
        }
        List<WeightedEffect> restore = activeEffects(player, "restore_lost_copied_skill");
        if (restore.isEmpty()) {
            return;
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        CompoundTag saved = data.lostCopiedSkill();
        // Nothing happens without a saved tag or while the RestoreLostCopy cooldown is running.
        if (saved.isEmpty() || data.cooldown("RestoreLostCopy") > now) {
            return;
        }
        try {
            ManasSkillInstance copy = ManasSkillInstance.fromNBT(saved);
            ResourceLocation id = copy.getSkillId();
            // The copy is not learned again if the player already holds that skill; the saved tag
            // is kept.
            if (id == null || SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) {
                return;
            }
            StoryEffectDefinition effect = restore.getFirst().effect();
            // Defaults are a lifetime of 1200 ticks and a cooldown of 72000 ticks, taken from the
            // first restore effect only.
            copy.setRemoveTime(intValue(effect.config(), "duration", 20 * 60));
            if (!SkillAPI.getSkillsFrom(player).learnSkill(copy, Component.literal("Giant Story: restored copy"))) {
                // If learning fails the saved tag stays, so it is tried again on a later tick.
                return;
            }
            data.clearLostCopiedSkill();
            data.setCooldown("RestoreLostCopy", now + intValue(effect.config(), "cooldown", 20 * 60 * 60));
            data.save();
        } catch (RuntimeException ignored) {
            // A tag that fails to load is discarded so the same failure does not repeat every
            // tick.
            data.clearLostCopiedSkill();
            data.save();
        }
    }

    /**
     * Folds all matching effects by stacking mode and sums the modes. Example: ADDITIVE 0.1 and
     * 0.2 give 0.3; MULTIPLICATIVE 0.1 and 0.2 give 1.1 * 1.2 - 1 = 0.32; HIGHEST_ONLY keeps the
     * largest at or above 0; LOWEST_ONLY keeps the smallest; NON_STACKING counts only the first
     * such effect.
     */
    public static double bonus(ServerPlayer player, String type) {
        if (player == null || type == null) {
            return 0.0;
        }
        List<WeightedEffect> effects = activeEffects(player, type);
        double additive = 0.0;
        double multiplicative = 1.0;
        double highest = 0.0;
        double lowest = Double.POSITIVE_INFINITY;
        boolean nonStacked = false;
        for (WeightedEffect weighted : effects) {
            double value = interpreted(weighted.effect()) * weighted.weight();
            switch (weighted.effect().stacking()) {
                case ADDITIVE -> additive += value;
                case MULTIPLICATIVE -> multiplicative *= 1.0 + value;
                case HIGHEST_ONLY -> highest = Math.max(highest, value);
                case LOWEST_ONLY -> lowest = Math.min(lowest, value);
                case NON_STACKING -> {
                    if (!nonStacked) {
                        additive += value;
                        nonStacked = true;
                    }
                }
            }
        }
        double result = additive + (multiplicative - 1.0) + highest + (lowest == Double.POSITIVE_INFINITY ? 0.0 : lowest);
        // Five types use caps from StoryConfig; every other type uses the registry cap with 10.0
        // passed as fallback.
        double cap = switch (type) {
            case "ep_gain_multiplier" -> StoryConfig.epGainCap();
            case "mastery_gain_multiplier" -> StoryConfig.masteryGainCap();
            case "damage_multiplier" -> StoryConfig.damageBonusCap();
            case "damage_reduction" -> StoryConfig.damageReductionCap();
            case "cooldown_reduction" -> StoryConfig.cooldownReductionCap();
            default -> StoryEffectRegistry.cap(type, 10.0);
        };
        double transcendence = TranscendenceManager.ownStoryMultiplier(player);
        // Both cap and total scale with transcendence, and negatives become 0. Example: total 0.4,
        // cap 0.3, transcendence 1.5 gives min(0.45, 0.6) = 0.45.
        return Math.max(0.0, Math.min(cap * transcendence, result * transcendence));
    }

    private static double rawValue(ServerPlayer player, String type) {
        // Unlike bonus, values are used as written: no interpretation, no stacking modes and no
        // cap.
        double result = 0.0;
        for (WeightedEffect weighted : activeEffects(player, type)) {
            result += weighted.effect().value(0.0) * weighted.weight();
        }
        return result * TranscendenceManager.ownStoryMultiplier(player);
    }

    private static List<WeightedEffect> activeEffects(ServerPlayer player, String type) {
        // Either config switch being off disables every story effect, since all lookups go through
        // here.
        if (!StoryConfig.storiesEnabled() || !FeatureConfig.storyEffectsEnabled()) {
            return List.of();
        }
        List<WeightedEffect> result = new ArrayList<>();
        PlayerStoryData data = PlayerStoryData.get(player);
        List<ResourceLocation> stories = new ArrayList<>(data.equippedMinor());
        stories.addAll(data.equippedMajor());
        for (ResourceLocation id : stories) {
            StoryDefinition definition = StoryRegistry.get(id).orElse(null);
            // Unknown ids and stories with no fragments contribute nothing; the rest are weighted
            // by fragment count.
            if (definition == null || data.fragmentCount(id) <= 0) {
                continue;
            }
            double weight = fragmentPower(data.fragmentCount(id));
            for (StoryEffectDefinition effect : definition.effects()) {
                if (effect.type().equals(type)) {
                    result.add(new WeightedEffect(id, effect, weight));
                }
            }
        }
        ResourceLocation giantId = data.equippedGiant();
        GiantStoryDefinition giant = FeatureConfig.giantStoriesEnabled()
                ? GiantStoryRegistry.get(giantId).orElse(null) : null;
        // Giant story effects count only once the equipped giant is awakened, with weight 1.
        if (giant != null && data.isGiantAwakened(giantId)) {
            StoryGrade authority = data.authorityGrade(giantId);
            for (StoryEffectDefinition original : giant.effects()) {
                if (!original.type().equals(type)) {
                    continue;
                }
                // The config is copied so merging level values never changes the shared registry
                // definition.
                JsonObject config = original.config().deepCopy();
                if (config.has("levels") && config.get("levels").isJsonObject()) {
                    JsonObject levels = config.getAsJsonObject("levels");
                    JsonElement levelValue = authorityLevel(levels, authority);
                    // An effect with a levels table but no entry for the current authority grade
                    // is skipped; effects without levels are used as written.
                    if (levelValue == null) {
                        continue;
                    }
                    // A primitive level replaces "value"; an object level overwrites each of its
                    // keys in the copied config.
                    if (levelValue.isJsonPrimitive()) {
                        config.add("value", levelValue.deepCopy());
                    } else if (levelValue.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> entry : levelValue.getAsJsonObject().entrySet()) {
                            config.add(entry.getKey(), entry.getValue().deepCopy());
                        }
                    }
                }
                result.add(new WeightedEffect(giantId,
                        new StoryEffectDefinition(original.type(), original.stacking(), config), 1.0));
            }
        }
        ResourceLocation titleId = data.displayedTitle();
        StoryTitleDefinition title = FeatureConfig.storyTitlesEnabled()
                ? StoryTitleRegistry.get(titleId).orElse(null) : null;
        if (title != null) {
            for (StoryEffectDefinition effect : title.effects()) {
                if (effect.type().equals(type)) {
                    // Title effects are added with weight 1, with no fragment requirement.
                    result.add(new WeightedEffect(titleId, effect, 1.0));
                }
            }
        }
        return result;
    }

    private static JsonElement authorityLevel(
            JsonObject levels,
            StoryGrade authority) {
        if (levels == null || authority == null) {
            return null;
        }
        // Looks up the lowercase grade name first. Fallbacks: LEGENDARY may use "narrative";
        // QUASI_MYTHICAL tries "legendary" then "narrative". Example: QUASI_MYTHICAL with only
        // narrative 0.2 yields 0.2.
        String key = authority.name().toLowerCase(Locale.ROOT);
        if (levels.has(key)) {
            return levels.get(key);
        }
        if (authority == StoryGrade.LEGENDARY && levels.has("narrative")) {
            return levels.get("narrative");
        }
        if (authority == StoryGrade.QUASI_MYTHICAL) {
            if (levels.has("legendary")) {
                return levels.get("legendary");
            }
            if (levels.has("narrative")) {
                return levels.get("narrative");
            }
        }
        return null;
    }

    private static double nearbyAllyReduction(ServerPlayer target, ServerPlayer attacker) {
        if (target.getServer() == null) {
            return 0.0;
        }
        double reduction = 0.0;
        for (ServerPlayer ally : target.serverLevel().players()) {
            // Only allies within 16 blocks count, the attacker is excluded, and the strongest
            // single reduction wins rather than a sum.
            if (ally != target && ally != attacker && ally.distanceToSqr(target) <= 16.0 * 16.0 && isStoryAlly(target, ally)) {
                reduction = Math.max(reduction, bonus(ally, "ally_damage_reduction"));
            }
        }
        return reduction;
    }

    private static boolean isStoryAlly(ServerPlayer first, ServerPlayer second) {
        // && binds tighter than ||, so the scenario clauses need both players in a ScenarioManager
        // scenario, or both active world participants; all cases need the same level.
        return first != null && second != null && first.level() == second.level()
                && (first.isAlliedTo(second) || second.isAlliedTo(first)
                || RegressorCommand.isSponsorOf(first, second) || RegressorCommand.isSponsorOf(second, first)
                || ScenarioManager.hasActiveScenario(first) && ScenarioManager.hasActiveScenario(second)
                || WorldScenarioManager.isActiveParticipant(first)
                && WorldScenarioManager.isActiveParticipant(second));
    }

    private static void applyConfiguredBuffs(ServerPlayer player, String type) {
        for (WeightedEffect weighted : activeEffects(player, type)) {
            JsonObject config = weighted.effect().config();
            // Buffs flagged requires_active_scenario or requires_last_alive are skipped when the
            // player is not in a scenario or is not alone in one.
            if ((config.has("requires_active_scenario") && config.get("requires_active_scenario").getAsBoolean()
                    && !isInScenario(player))
                    || (config.has("requires_last_alive") && config.get("requires_last_alive").getAsBoolean()
                    && !isAloneInScenario(player))) {
                continue;
            }
            ResourceLocation effectId = ResourceLocation.tryParse(StoryDefinition.string(config, "effect", ""));
            // An unparsable id is skipped; an id with no registered mob effect adds nothing.
            if (effectId == null) {
                continue;
            }
            // Defaults are 200 ticks at amplifier 0, non-ambient and visible; the story weight
            // does not scale buffs.
            BuiltInRegistries.MOB_EFFECT.getHolder(effectId).ifPresent(effect -> player.addEffect(
                    new MobEffectInstance(effect, intValue(config, "duration", 200),
                            intValue(config, "amplifier", 0), false, true)));
        }
    }

    private static double interpreted(StoryEffectDefinition effect) {
        double value = effect.value(0.0);
        String type = effect.type();
        // Multiplier types accept either a factor or a bonus. Example: 1.3 becomes 0.3, while 0.3
        // stays 0.3.
        if (type.endsWith("_multiplier") || type.equals("damage_multiplier")) {
            return value >= 1.0 ? value - 1.0 : value;
        }
        if (type.equals("damage_reduction") || type.equals("cooldown_reduction")
                || type.equals("probability_cost_multiplier") || type.equals("domain_barrier_damage_reduction")
                || type.equals("ally_damage_reduction")) {
            // For reduction types only values above 1 are shifted, so exactly 1.0 stays a full
            // reduction.
            return value > 1.0 ? value - 1.0 : value;
        }
        return value;
    }

    private static boolean isAloneInScenario(ServerPlayer player) {
        if (!isInScenario(player)) {
            return false;
        }
        // Any living non-spectator player within 96 blocks who is in a ScenarioManager or world
        // scenario means the player is not alone.
        for (ServerPlayer other : player.serverLevel().players()) {
            if (other != player && other.isAlive() && !other.isSpectator()
                    && other.distanceToSqr(player) <= 96.0 * 96.0
                    && (ScenarioManager.hasActiveScenario(other) || WorldScenarioManager.isActiveParticipant(other))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isInScenario(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // The seven manager checks are tried first; only when all fail is the player's Nebula
        // scenario checked for an ACTIVE state and membership.
        if (!ScenarioManager.hasActiveScenario(player) && !WorldScenarioManager.isActiveParticipant(player)
                && !BountyScenarioManager.isParticipant(player) && !ProofOfValueManager.isActive(player)
                && !RegionalScenarioManager.isActiveParticipant(player)
                && !GreenZoneScenarioManager.isActiveParticipant(player)
                && !TheatreDungeonManager.isActiveParticipant(player)) {
            NebulaScenario nebula = NebulaScenarioManager.current(player);
            return nebula != null && nebula.state() == NebulaScenario.State.ACTIVE
                    && nebula.participants().contains(player.getUUID());
        }
        return true;
    }

    private static boolean isBoss(LivingEntity entity) {
        // The same test modifyDamage uses for boss targets, here applied to the attacker.
        return entity != null && (entity.getMaxHealth() >= 100.0F
                || ManifestationManager.isManifestation(entity) || ScenarioManager.isScenarioBoss(entity)
                || WorldScenarioManager.isScenarioBoss(entity));
    }

    private static void restoreOnKill(ServerPlayer player) {
        if (player == null || !player.isAlive()) {
            return;
        }
        // Each restore is a fraction of the matching maximum, capped at that maximum. Example: max
        // health 20 at 0.1 heals 2.
        double health = bonus(player, "health_restore_on_kill");
        if (health > 0.0) {
            player.heal((float) (player.getMaxHealth() * health));
        }
        double shp = bonus(player, "shp_restore_on_kill");
        double mp = bonus(player, "mp_restore_on_kill");
        double aura = bonus(player, "aura_restore_on_kill");
        // Existence storage is touched only when at least one energy restore applies, and marked
        // dirty once.
        if (shp <= 0.0 && mp <= 0.0 && aura <= 0.0) {
            return;
        }
        var existence = TensuraStorages.getExistenceFrom(player);
        if (shp > 0.0) {
            double maximum = Math.max(0.0, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
            existence.setSpiritualHealth(Math.min(maximum, existence.getSpiritualHealth() + maximum * shp));
        }
        if (mp > 0.0) {
            double maximum = EnergyHelper.getMaxMagicule(player);
            existence.setMagicule(Math.min(maximum, existence.getMagicule() + maximum * mp));
        }
        if (aura > 0.0) {
            double maximum = EnergyHelper.getMaxAura(player);
            existence.setAura(Math.min(maximum, existence.getAura() + maximum * aura));
        }
        existence.markDirty();
    }

    private static String abilityFamily(DamageSource source) {
        // Only Tensura damage carrying an ability instance has a family; the checks run Magic,
        // Battlewill, Skill and the first match wins. The result forms keys such as
        // magic_damage_multiplier.
        if (source instanceof TensuraDamageSource tensura) {
            ManasSkillInstance instance = tensura.tensura$getAbilityInstance();
            if (instance == null || instance.getSkill() == null) {
                return "";
            }
            if (instance.getSkill() instanceof Magic) {
                return "magic";
            }
            if (instance.getSkill() instanceof Battlewill) {
                return "battlewill";
            }
            if (instance.getSkill() instanceof Skill) {
                return "skill";
            }
        }
        return "";
    }

    /**
     * Only lowers values above the maximum and marks storage dirty only when something changed.
     */
    private static void clampEnergy(ServerPlayer player) {
        if (player == null) {
            return;
        }
        var existence = TensuraStorages.getExistenceFrom(player);
        boolean changed = false;
        double maximumMp = EnergyHelper.getMaxMagicule(player);
        double maximumAura = EnergyHelper.getMaxAura(player);
        if (existence.getMagicule() > maximumMp) {
            existence.setMagicule(maximumMp);
            changed = true;
        }
        if (existence.getAura() > maximumAura) {
            existence.setAura(maximumAura);
            changed = true;
        }
        if (changed) {
            existence.markDirty();
        }
    }

    /**
     * Example: 1 fragment gives 0.6, 3 give 0.8, 5 or more give full weight 1.0.
     */
    private static double fragmentPower(int fragments) {
        return Math.min(1.0, 0.5 + Math.max(0, fragments) * 0.1);
    }

    /**
     * A missing key or a value that cannot be read as an int returns the fallback instead of
     * throwing.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule as intValue, for decimals.
     */
    private static double decimalValue(JsonObject object, String key, double fallback) {
        try {
            return object.has(key) ? object.get(key).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The old modifier with this id is always removed first, so repeated calls never stack;
     * near-zero values add nothing.
     */
    private static void apply(AttributeInstance attribute, ResourceLocation id, double value) {
        if (attribute == null) {
            return;
        }
        remove(attribute, id);
        if (Math.abs(value) > 1.0E-9) {
            // ADD_MULTIPLIED_TOTAL scales the final attribute by 1 + value, and transient
            // modifiers are not written to saved player data.
            attribute.addTransientModifier(new AttributeModifier(
                    id, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void remove(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null && attribute.getModifier(id) != null) {
            attribute.removeModifier(id);
        }
    }

    /**
     * All story modifier ids share the jeremis_tensura namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    /**
     * Source is the story, giant or title id and keys fatal-survival cooldowns; weight is the
     * fragment power, or 1.0 for giant and title effects.
     */
    private record WeightedEffect(
            ResourceLocation source,
            StoryEffectDefinition effect,
            double weight) {
    }

    /**
     * ReadyAt is the game tick to settle on, magiculeBefore the magicule at activation, and refund
     * the most that may be returned.
     */
    private record PendingRefund(long readyAt, double magiculeBefore, double refund) {
    }
}
