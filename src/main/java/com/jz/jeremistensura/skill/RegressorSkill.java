/*
 * Implements an ultimate skill that intercepts a player's lethal damage or death and offers a
 * clickable choice to regress or to refuse and die. Regressing archives the current worldline,
 * restores a chosen starter race, strips abilities and then re-grants the player's archive
 * selections as their EP and magicules cross thresholds. Nearly all state lives in the skill
 * instance's CompoundTag under the TAG_ keys. A few flags sit in the player's persistent data
 * under the PD_ keys: contract authorization, refusal deaths and sponsor locks. onTick runs the
 * timed effects and passive bonuses, onPressed and onHeld dispatch the seven modes, and the static
 * methods serve the command and menu classes. Archive selections must be confirmed before the
 * worldline menu opens, and each regression clears them so every worldline chooses again.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.RegressorTensuraMenus;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.rule.RuleDrafts;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.ScenarioDrafts;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryManager;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Registered as an ULTIMATE skill. Its cooldowns are keyed per mode, and its toggle-like abilities
 * keep their own flags in the instance tag because canBeToggled is false.
 */
public class RegressorSkill extends Skill {

    /**
     * Mode indices run 0 to 6 and must stay contiguous, because getModes returns 7 and nextMode
     * wraps with floorMod over that count. MODE_RECOVERY_HIBERNATION has no case in onPressed and
     * acts only through onHeld.
     */
    public static final int MODE_WORLDLINE_ARCHIVE = 0;
    public static final int MODE_TRANSMISSION_MANAGEMENT = 1;
    public static final int MODE_SPLITTING_SKY = 2;
    public static final int MODE_RED_PHOENIX_SHUNPO = 3;
    public static final int MODE_AIR_STEPS = 4;
    public static final int MODE_RECOVERY_HIBERNATION = 5;
    public static final int MODE_LIFE_LIVED = 6;

    /**
     * These keys live in the entity's persistent data rather than in the skill tag, so code can
     * read them before the skill is learned or without a skill instance. PD_CONTRACT_AUTH is
     * consumed by onLearnSkill. PD_REFUSAL_DEATH is set just before a refused death and read back
     * once by consumeRefusalDeath.
     */
    public static final String PD_CONTRACT_AUTH = "JeremisRegressorContractAuthorized";
    public static final String PD_SPONSOR_UUID = "JeremisRegressorSponsor";
    public static final String PD_SPONSOR_LOCKED = "JeremisOldestDreamNaturalSkillLocked";
    public static final String PD_SPONSORED_REGRESSOR = "JeremisSponsoredRegressor";
    public static final String PD_BASELINE_SKILLS = "JeremisSponsorBaselineSkills";
    public static final String PD_BOOKMARK_ALLOWED = "JeremisSponsorBookmarkAllowed";
    public static final String PD_REFUSAL_DEATH = "JeremisRegressionRefusalDeath";

    /**
     * Instance-tag keys. TAG_RESISTANCE through TAG_ULTIMATE hold the archive selections as
     * ordered string lists of skill ids, and their order decides which entries grantListRange
     * grants first. TAG_WORLDLINES is a list of compounds, one appended per regression by
     * recordWorldline.
     */
    public static final String TAG_SPONSOR = "RegressorSponsor";
    public static final String TAG_ARCHIVE_CONFIGURED = "RegressionArchiveConfigured";
    public static final String TAG_ORIGIN_RACE = "RegressionOriginRace";
    public static final String TAG_RESISTANCE = "RegressionResistanceSkills";
    public static final String TAG_INTRINSIC = "RegressionIntrinsicSkills";
    public static final String TAG_COMMON = "RegressionCommonSkills";
    public static final String TAG_EXTRA = "RegressionExtraSkills";
    public static final String TAG_BATTLEWILL = "RegressionBattlewills";
    public static final String TAG_MAGIC = "RegressionMagics";
    public static final String TAG_UNIQUE = "RegressionUniqueSkills";
    public static final String TAG_ULTIMATE = "RegressionUltimateSkills";
    public static final String TAG_WORLDLINES = "RegressionWorldlines";
    public static final String TAG_REGRESSION_COUNT = "RegressionCount";
    public static final String TAG_HIGHEST_EP = "RegressionHighestEP";
    public static final String TAG_CURRENT_START = "RegressionTurnStarted";
    public static final String TAG_FATAL_UNTIL = "RegressionFatalChoiceUntil";
    public static final String TAG_FATAL_CAUSE = "RegressionFatalCause";
    public static final String TAG_REFUSING_DEATH = "RegressionRefusingDeath";
    public static final String TAG_RANDOM_UNIQUE = "RegressionRandomUnique";
    /**
     * TAG_FATAL_REDUCTION maps a damage-cause key from damageKey to the number of regressions
     * caused by it. TAG_ENTITY_KILLS and TAG_BOSS_KILLS map entity-type ids to kill counts that
     * scale outgoing damage.
     */
    public static final String TAG_FATAL_REDUCTION = "RegressionDeathReductions";
    public static final String TAG_ENTITY_KILLS = "RegressionEntityKills";
    public static final String TAG_BOSS_KILLS = "RegressionBossKills";
    public static final String TAG_MASTERED_HISTORY = "RegressionMasteredHistory";
    public static final String TAG_MASTERY_MAP = "RegressionMasteryMap";
    public static final String TAG_OBTAINED_HISTORY = "RegressionObtainedHistory";
    public static final String TAG_TRANSMITTED = "RegressionTransmitted";
    public static final String TAG_TRANSMISSION_PRIORITY = "RegressionTransmissionPriority";
    /**
     * Key names used inside each recorded worldline compound, one per category. worldlineSkillKey
     * maps category names to them, just as archiveSelectionKey maps names to the selection keys.
     */
    private static final String WORLDLINE_RESISTANCE = "ResistanceSkills";
    private static final String WORLDLINE_INTRINSIC = "IntrinsicSkills";
    private static final String WORLDLINE_COMMON = "CommonSkills";
    private static final String WORLDLINE_EXTRA = "ExtraSkills";
    private static final String WORLDLINE_BATTLEWILL = "Battlewills";
    private static final String WORLDLINE_MAGIC = "Magics";
    private static final String WORLDLINE_UNIQUE = "UniqueSkills";
    private static final String WORLDLINE_ULTIMATE = "UltimateSkills";

    /**
     * The two _UNTIL keys hold absolute game-time deadlines that are compared with
     * level.getGameTime(). TAG_AIR_STEPS and TAG_LIFE_MODE are on/off flags flipped by their
     * toggle methods. TAG_LIFE_PENALTY holds a fraction between 0 and 1.
     */
    public static final String TAG_SPLITTING_UNTIL = "RegressionSplittingSkyUntil";
    public static final String TAG_SHUNPO_CRIT_UNTIL = "RegressionShunpoCritUntil";
    public static final String TAG_AIR_STEPS = "RegressionAirSteps";
    public static final String TAG_LIFE_MODE = "RegressionLifeLived";
    public static final String TAG_LIFE_MINUTE_TICKS = "RegressionLifeMinuteTicks";
    public static final String TAG_LIFE_PENALTY = "RegressionLifePenalty";
    public static final String TAG_GROUP_USED = "RegressionGroupUsed";

    /**
     * TAG_MASTERED_BOSS_KILLS is a running total over all entity types that feeds applyProGamer.
     * TAG_LAST_EP_FOR_BONUS holds the EP seen on the previous tick, so onTick can measure the gain
     * since then.
     */
    public static final String TAG_MASTERED_BOSS_KILLS = "RegressionMasteredBossKills";
    public static final String TAG_LAST_EP_FOR_BONUS = "RegressionLastEpForBonus";

    /**
     * Fixed modifier ids let replaceModifier and removeModifier find and swap the same modifier
     * every tick instead of stacking new ones. These three scale with the regression count.
     */
    private static final ResourceLocation ETERNAL_MASTERY = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_eternal_mastery");
    private static final ResourceLocation ETERNAL_LEARNING = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_eternal_learning");
    private static final ResourceLocation ETERNAL_MAGIC_REGEN = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_eternal_magic_regen");

    /**
     * Life Lived modifiers are added when the mode is toggled on. They are removed when it is
     * toggled off, on regression and on forgetting the skill. LIFE_MAX_HEALTH carries the growing
     * max-health penalty and is removed only on regression or forgetting.
     */
    private static final ResourceLocation LIFE_MAX_HEALTH = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_life_max_health");
    private static final ResourceLocation LIFE_ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_life_attack_speed");
    private static final ResourceLocation LIFE_ARMOR = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_life_armor");
    private static final ResourceLocation LIFE_MASTERY = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_life_mastery");
    private static final ResourceLocation LIFE_LEARNING = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_life_learning");

    public RegressorSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/regressor.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 5000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Returning false keeps the framework's toggle handling out of this skill; Air Steps and
        // Life Lived track their state in the instance tag instead.
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 7;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the result in 0..6 in both directions. Reverse from mode 0 gives -1,
        // which wraps to 6 (MODE_LIFE_LIVED); forward from 6 gives 7, which wraps to 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), this.getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WORLDLINE_ARCHIVE -> "regressor.worldline_archive";
            case MODE_TRANSMISSION_MANAGEMENT -> "regressor.transmission_management";
            case MODE_SPLITTING_SKY -> "regressor.splitting_the_sky_energy";
            case MODE_RED_PHOENIX_SHUNPO -> "regressor.red_phoenix_shunpo";
            case MODE_AIR_STEPS -> "regressor.air_steps";
            case MODE_RECOVERY_HIBERNATION -> "regressor.recovery_hibernation";
            case MODE_LIFE_LIVED -> "regressor.life_lived_to_the_fullest";
            // Indices outside 0..6 fall back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Costs are charged inside useSplittingSky and useShunpo through
        // NewSkillSupport.consumeMagicules, so a failed payment can report its own message; the
        // framework charges nothing.
        return 0.0D;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is required at all times, because onTick carries the EP bonus, the fatal-choice
        // timeout, the Air Steps drain, the Life Lived penalty and the passive modifiers.
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Tag and attribute changes are made on the server only.
        if (entity.level().isClientSide()) return;

        CompoundTag persistent = entity.getPersistentData();
        // Both the one-use authorization flag and a sponsor UUID must be present. Otherwise a
        // player gets a message and the skill is forgotten through the server executor, and any
        // other entity keeps the skill without a sponsor being stored.
        if (!persistent.getBoolean(PD_CONTRACT_AUTH) || !persistent.hasUUID(PD_SPONSOR_UUID)) {
            // Safety lock: Regressor must only come from the contract command, not random Manas skill grants.
            if (entity instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.literal("Regressor requires a valid Constellation contract.").withStyle(ChatFormatting.DARK_RED));
                player.getServer().execute(() -> SkillAPI.getSkillsFrom(player).forgetSkill(ModSkills.REGRESSOR.get().getRegistryName(), Component.literal("Invalid Regressor grant")));
            }
            return;
        }

        // Stamps the sponsor, the start time used for worldline playtime, and the starting highest
        // max EP.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_SPONSOR, persistent.getUUID(PD_SPONSOR_UUID));
        tag.putLong(TAG_CURRENT_START, entity.level().getGameTime());
        tag.putDouble(TAG_HIGHEST_EP, EnergyHelper.getMaxEP(entity));
        // Removing the flag makes the authorization single-use, so a second grant without a new
        // contract fails the check above.
        persistent.remove(PD_CONTRACT_AUTH);
        instance.markDirty();

        // A fresh tag has a regression count of 0, so the eternal modifiers compute to 0 and
        // replaceModifier only clears leftovers.
        applyEternalSolitudeModifiers(instance, entity);
        applySagesEye(entity);
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(RegressorCommand.displaySponsorFor(player, tag.getUUID(TAG_SPONSOR)) + " gave you Regressor.").withStyle(ChatFormatting.LIGHT_PURPLE));
            // Opens the archive right away so the player picks an origin race and selections
            // before any regression.
            openInitialArchive(player);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removes the eternal and Life Lived modifiers and the max-health penalty before the
        // parent handles the forget. The Sage's Eye modifiers are not touched here.
        removeEternalModifiers(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();
        // All time checks in this method compare against this game time, so deadlines written
        // elsewhere as getGameTime plus ticks expire here.
        long now = entity.level().getGameTime();
        IExistence currentExistence = TensuraStorages.getExistenceFrom(entity);
        double actualEp = currentExistence.getEP();

        // Regressions speed up EP growth by 0.5% of each tick's gain per regression, capped at 100
        // regressions. Example: the previous EP was 10,000, the current EP is 10,400 and the count
        // is 4, so the bonus is 400 × 4 × 0.005 = 8 and EP becomes 10,408.
        double previousEp = tag.getDouble(TAG_LAST_EP_FOR_BONUS);
        int regressionBonusCount = Math.min(100, tag.getInt(TAG_REGRESSION_COUNT));

        // previousEp is 0 on the first tick after learning or after a tag reset, so that tick only
        // records a baseline. Losses and unchanged EP give no bonus.
        if (previousEp > 0.0D && actualEp > previousEp && regressionBonusCount > 0) {
            double bonus = (actualEp - previousEp)
                    * regressionBonusCount
                    * 0.005D; // 0.5% EP gain per regression count.
            currentExistence.setEP(actualEp + bonus);
            currentExistence.markDirty();
            // The bonus is folded into actualEp before it is stored, so the next tick does not
            // count the bonus as fresh gain.
            actualEp += bonus;
        }

        tag.putDouble(TAG_LAST_EP_FOR_BONUS, actualEp);
        // The highest-EP record uses max EP from EnergyHelper, not the current EP value adjusted
        // above, and it only ever rises within a worldline.
        double currentEp = EnergyHelper.getMaxEP(entity);
        if (currentEp > tag.getDouble(TAG_HIGHEST_EP)) {
            tag.putDouble(TAG_HIGHEST_EP, currentEp);
            instance.markDirty();
        }

        // A pending choice that has run out of time is ended. For a player, the refusing flags are
        // set before kill(), so onTakenDamage and onDeath let the death through. Any other entity
        // only has the deadline cleared. The tick ends early either way.
        if (tag.getLong(TAG_FATAL_UNTIL) > 0L && now > tag.getLong(TAG_FATAL_UNTIL)) {
            tag.remove(TAG_FATAL_UNTIL);
            instance.markDirty();
            if (entity instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.literal("Regression choice expired. You will die normally.").withStyle(ChatFormatting.RED));
                tag.putBoolean(TAG_REFUSING_DEATH, true);
                player.getPersistentData().putBoolean(PD_REFUSAL_DEATH, true);
                instance.markDirty();
                player.kill();
            }
            return;
        }

        // Air Steps is paid 1,000 magicules every 20 ticks (once a second), with tickCount as the
        // clock. If the player cannot pay, the mode switches itself off before the fall control
        // below runs.
        if (tag.getBoolean(TAG_AIR_STEPS)) {
            if (entity.tickCount % 20 == 0) {
                IExistence existence = TensuraStorages.getExistenceFrom(entity);
                if (existence.getMagicule() < 1000.0D) {
                    tag.putBoolean(TAG_AIR_STEPS, false);
                    instance.markDirty();
                    sendAction(entity, "Air Steps ended: insufficient Magicules.", ChatFormatting.RED);
                } else {
                    existence.setMagicule(existence.getMagicule() - 1000.0D);
                    existence.markDirty();
                }
            }
            // While active, the fall distance is reset every tick and a 10-tick Slow Falling is
            // refreshed without particles. Downward speed faster than -0.08 is clamped to -0.02,
            // so the entity drifts instead of dropping.
            if (tag.getBoolean(TAG_AIR_STEPS)) {
                entity.resetFallDistance();
                entity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 10, 0, false, false, false));
                if (!entity.onGround() && entity.getDeltaMovement().y < -0.08D) {
                    Vec3 motion = entity.getDeltaMovement();
                    entity.setDeltaMovement(motion.x, -0.02D, motion.z);
                }
            }
        }

        // Each tick in Life Lived refreshes 40-tick Strength V, Resistance III, Speed II and Haste
        // II. It also restores 1% of max magicules and aura, clamped at the maximum.
        if (tag.getBoolean(TAG_LIFE_MODE)) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 4, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 2, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, 1, false, true));
            regenerateResources(entity, 0.01D, 0.01D);

            // A 1,200-tick counter (one minute) adds 0.05 to the penalty each time it wraps,
            // capped at 1.0. After three minutes the penalty is 0.15 and max health is scaled by
            // 0.85. Once the penalty reaches 1.0, each later minute calls triggerFatalChoice
            // again, which does nothing while a choice is still pending.
            int ticks = tag.getInt(TAG_LIFE_MINUTE_TICKS) + 1;
            if (ticks >= 1200) {
                ticks = 0;
                double penalty = Math.min(1.0D, tag.getDouble(TAG_LIFE_PENALTY) + 0.05D);
                tag.putDouble(TAG_LIFE_PENALTY, penalty);
                updateLifePenalty(entity, penalty);
                if (penalty >= 1.0D && entity instanceof ServerPlayer player) {
                    triggerFatalChoice(instance, player, "life_lived_to_the_fullest");
                }
            }
            tag.putInt(TAG_LIFE_MINUTE_TICKS, ticks);
            instance.markDirty();
        }

        // These run every tick. Luck is refreshed, the eternal modifiers are rebuilt from the
        // current count, Sage's Eye is added if missing, and any newly reached EP threshold grants
        // archived skills.
        applyProGamer(instance, entity);
        applyEternalSolitudeModifiers(instance, entity);
        applySagesEye(entity);
        grantTransmissionByEp(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;

        // The menu modes set short cooldowns even for non-players, who get no menu. The combat
        // modes check and set their own cooldowns. MODE_RECOVERY_HIBERNATION falls through to the
        // empty default and works only while held.
        switch (mode) {
            case MODE_WORLDLINE_ARCHIVE -> {
                if (entity instanceof ServerPlayer player) openWorldlineArchive(player);
                instance.setCoolDown(5, mode);
            }
            case MODE_TRANSMISSION_MANAGEMENT -> {
                if (entity instanceof ServerPlayer player) openTransmissionMenu(player);
                instance.setCoolDown(10, mode);
            }
            case MODE_SPLITTING_SKY -> useSplittingSky(instance, entity);
            case MODE_RED_PHOENIX_SHUNPO -> useShunpo(instance, entity);
            case MODE_AIR_STEPS -> toggleAirSteps(instance, entity);
            case MODE_LIFE_LIVED -> toggleLifeLived(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning true keeps the hold going in every case. Healing applies only on the server,
        // only while PaidServiceManager reports the service active, and only in the hibernation
        // mode.
        if (entity.level().isClientSide() || !PaidServiceManager.isActive(entity.level().getServer())) return true;
        if (mode != MODE_RECOVERY_HIBERNATION) return true;

        // Each held call pins the entity in place and restores 1% of max health and spiritual
        // health and 2% of max magicules and aura, each clamped at its maximum. With 40 max
        // health, that is +0.4 health per call.
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setHealth(Math.min(entity.getMaxHealth(), entity.getHealth() + entity.getMaxHealth() * 0.01F));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        existence.setSpiritualHealth(Math.min(maxSHP, existence.getSpiritualHealth() + maxSHP * 0.01D));
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + EnergyHelper.getMaxMagicule(entity) * 0.02D));
        existence.setAura(Math.min(EnergyHelper.getMaxAura(entity), existence.getAura() + EnergyHelper.getMaxAura(entity) * 0.02D));
        existence.markDirty();
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        // The cooldown starts only when the hold ends, so one hold can last as long as the player
        // keeps it.
        if (mode == MODE_RECOVERY_HIBERNATION) {
            instance.setCoolDown(60, mode);
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, net.minecraft.world.damagesource.DamageSource source, io.github.manasmods.manascore.network.api.util.Changeable<Float> amount) {
        // Without the paid service, or on the client, damage passes through unchanged.
        if (entity.level().isClientSide()
                || !PaidServiceManager.isActive(entity.level().getServer())) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();

        // Set by a refused or expired choice, this flag makes the skill step aside so the intended
        // death lands.
        if (tag.getBoolean(TAG_REFUSING_DEATH)) return true;

        // The order matters. Life Lived divides the damage by 3 first, then the per-cause
        // reduction applies, and only then is the result compared with current health.
        if (tag.getBoolean(TAG_LIFE_MODE)) {
            amount.set(amount.get() / 3.0F);
        }

        // Each earlier regression caused by this damage key removes 1%, up to 20%. Example: 30
        // damage in Life Lived becomes 10, and with 5 recorded regressions from that cause it
        // becomes 9.5.
        String cause = damageKey(source);
        CompoundTag reductions = tag.getCompound(TAG_FATAL_REDUCTION);
        double reduction = Math.min(0.20D, reductions.getInt(cause) * 0.01D);

        if (reduction > 0.0D) {
            amount.set((float) (amount.get() * (1.0D - reduction)));
        }
        // Damage that would kill a player is cancelled. The player is left at 10% of max health,
        // but never below 1, and the choice prompt opens. Returning false stops the hit.
        if (amount.get() >= entity.getHealth() && entity instanceof ServerPlayer player) {
            amount.set(0.0F);
            player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.10F));
            triggerFatalChoice(instance, player, cause);
            return false;
        }

        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide()
                || !PaidServiceManager.isActive(entity.level().getServer())) {
            return super.onDeath(instance, entity, source);
        }

        CompoundTag tag = instance.getOrCreateTag();
        // A refused or expired choice is cleared here, and returning true lets the death go ahead.
        if (tag.getBoolean(TAG_REFUSING_DEATH)) {
            tag.remove(TAG_REFUSING_DEATH);
            tag.remove(TAG_FATAL_UNTIL);
            tag.remove(TAG_FATAL_CAUSE);
            instance.markDirty();
            return true;
        }
        // Any other player death is turned into the same 10%-health survival and prompt as a
        // lethal hit. Non-players fall back to the parent.
        if (entity instanceof ServerPlayer player) {
            player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.10F));
            triggerFatalChoice(instance, player, damageKey(source));
            return false;
        }
        return super.onDeath(instance, entity, source);
    }

    /**
     * Scales outgoing damage in a fixed order: Life Lived ×3, then kill familiarity, then boss
     * familiarity, then the flat Splitting Sky bonus, then the Shunpo crit. Example: 20 base
     * becomes 60, then ×1.1 with 200 prior kills of that type gives 66, then ×1.1 with 10 boss
     * kills gives 72.6, then +125 gives 197.6.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, io.github.manasmods.manascore.network.api.util.Changeable<Float> amount) {
        if (user.level().isClientSide()
                || !PaidServiceManager.isActive(user.level().getServer())) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();

        if (tag.getBoolean(TAG_LIFE_MODE)) {
            amount.set(amount.get() * 3.0F);
        }

        String type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
        CompoundTag kills = tag.getCompound(TAG_ENTITY_KILLS);

        // Every earlier kill of this entity type adds 0.05%, with no cap; 1,000 kills give ×1.5.
        int count = kills.getInt(type);
        amount.set((float) (amount.get() * (1.0D + count * 0.0005D)));
        CompoundTag bosses = tag.getCompound(TAG_BOSS_KILLS);
        // Boss kills of this type add 1% each, capped at 50 kills for ×1.5.
        int bossCount = Math.min(50, bosses.getInt(type));

        if (bossCount > 0) {
            amount.set((float) (amount.get() * (1.0D + bossCount * 0.01D)));
        }

        if (tag.getLong(TAG_SPLITTING_UNTIL) > user.level().getGameTime()) {
            amount.set(amount.get() + 125.0F);
        }

        // The Shunpo crit takes the larger of double damage or a random 30% to 50% of the target's
        // max health. It is spent on the first hit inside its window.
        if (tag.getLong(TAG_SHUNPO_CRIT_UNTIL) > user.level().getGameTime()) {
            float percent = 0.30F + user.getRandom().nextFloat() * 0.20F;
            amount.set(Math.max(amount.get() * 2.0F, target.getMaxHealth() * percent));
            tag.remove(TAG_SHUNPO_CRIT_UNTIL);
            instance.markDirty();
        }
        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, io.github.manasmods.manascore.network.api.util.Changeable<MobEffectInstance> effect) {
        // Blocks any incoming effect whose registry id, in any namespace, contains one of the
        // listed substrings. For example, an id like example:charmed matches on "charm". Effects
        // without a registry key give an empty id and always pass. A blocked effect is nulled and
        // false is returned.
        MobEffectInstance incoming = effect.get();
        if (incoming == null) return true;

        String id = incoming.getEffect().unwrapKey()
                .map(k -> k.location().toString())
                .orElse("")
                .toLowerCase(Locale.ROOT);
        if (id.contains("confusion") || id.contains("mind") || id.contains("thought") || id.contains("memory") || id.contains("charm") || id.contains("control") || id.contains("prison")) {
            effect.set(null);
            return false;
        }
        return true;
    }

    /**
     * The cooldown is checked before payment, so no magicules are spent while cooling down. The
     * 75,000 magicule cost opens a 600-tick (30 s) window in which onDamageEntity adds 125 to
     * every hit.
     */
    private void useSplittingSky(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_SPLITTING_SKY)) return;
        if (!NewSkillSupport.consumeMagicules(entity, 75000.0D)) {
            sendAction(entity, "Not enough MP for Splitting the Sky Energy.", ChatFormatting.RED);
            return;
        }

        instance.getOrCreateTag().putLong(TAG_SPLITTING_UNTIL, entity.level().getGameTime() + 600L);
        instance.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(60, MODE_SPLITTING_SKY);
        sendAction(entity, "Splitting the Sky Energy: ON", ChatFormatting.AQUA);
    }

    /**
     * The cost is 25,000 magicules. The entity is teleported to the point NewSkillSupport.blinkEnd
     * computes along its look direction, with 30 as the distance argument. Fall distance is then
     * cleared, and a 60-tick (3 s) window opens for the one guaranteed crit.
     */
    private void useShunpo(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_RED_PHOENIX_SHUNPO)) return;
        if (!NewSkillSupport.consumeMagicules(entity, 25000.0D)) {
            sendAction(entity, "Not enough MP for Red Phoenix Shunpo.", ChatFormatting.RED);
            return;
        }

        Vec3 look = entity.getLookAngle().normalize();
        Vec3 end = NewSkillSupport.blinkEnd(entity, look, 30.0D);
        entity.teleportTo(end.x, end.y, end.z);
        entity.resetFallDistance();
        instance.getOrCreateTag().putLong(TAG_SHUNPO_CRIT_UNTIL, entity.level().getGameTime() + 60L);
        instance.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(15, MODE_RED_PHOENIX_SHUNPO);
        sendAction(entity, "Red Phoenix Shunpo: next hit is guaranteed.", ChatFormatting.RED);
    }

    /**
     * Toggling costs nothing; onTick charges Air Steps while it is on and turns it off when
     * magicules run short.
     */
    private void toggleAirSteps(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean enabled = !tag.getBoolean(TAG_AIR_STEPS);
        tag.putBoolean(TAG_AIR_STEPS, enabled);
        instance.markDirty();
        sendAction(entity, enabled ? "Air Steps: ON" : "Air Steps: OFF", enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY);
    }

    /**
     * The minute counter resets both ways, but TAG_LIFE_PENALTY and the max-health modifier stay
     * when the mode is turned off. Only a regression or forgetting the skill clears them.
     */
    private void toggleLifeLived(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean enabled = !tag.getBoolean(TAG_LIFE_MODE);
        tag.putBoolean(TAG_LIFE_MODE, enabled);
        tag.putInt(TAG_LIFE_MINUTE_TICKS, 0);
        if (enabled) {
            // ADD_MULTIPLIED_TOTAL scales by 1 + value: attack speed ×1.5, armor ×3, and mastery
            // and learning gain ×5.
            replaceModifier(entity.getAttribute(Attributes.ATTACK_SPEED), LIFE_ATTACK_SPEED, 0.50D);
            replaceModifier(entity.getAttribute(Attributes.ARMOR), LIFE_ARMOR, 2.0D);
            replaceModifier(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), LIFE_MASTERY, 4.0D);
            replaceModifier(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LIFE_LEARNING, 4.0D);
        } else {
            removeModifier(entity.getAttribute(Attributes.ATTACK_SPEED), LIFE_ATTACK_SPEED);
            removeModifier(entity.getAttribute(Attributes.ARMOR), LIFE_ARMOR);
            removeModifier(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), LIFE_MASTERY);
            removeModifier(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LIFE_LEARNING);
        }
        instance.markDirty();
        sendAction(entity, enabled ? "Life Lived to the Fullest: ON" : "Life Lived to the Fullest: OFF", enabled ? ChatFormatting.GOLD : ChatFormatting.GRAY);
    }

    /**
     * Re-entrant calls while a deadline is still in the future do nothing, so repeated lethal hits
     * cannot extend or reset the window. A new choice lasts 1,200 ticks (60 s).
     */
    private static void triggerFatalChoice(ManasSkillInstance instance, ServerPlayer player, String cause) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_FATAL_UNTIL) > player.level().getGameTime()) return;
        tag.putLong(TAG_FATAL_UNTIL, player.level().getGameTime() + 1200L);
        tag.putString(TAG_FATAL_CAUSE, cause == null ? "unknown" : cause);
        instance.markDirty();

        // Resistance V (amplifier 4) for 220 ticks blocks further damage during the prompt. The
        // two links run the regress and refuse subcommands, which lead to requestRegression or
        // refuseRegression.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 220, 4, false, false, false));
        Component regress = Component.literal("[REGRESS]").withStyle(style -> style.withColor(ChatFormatting.AQUA).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jeremistensura regression regress")));
        Component refuse = Component.literal(" [REFUSE]").withStyle(style -> style.withColor(ChatFormatting.RED).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jeremistensura regression refuse")));
        player.sendSystemMessage(Component.literal("Choose a worldline, or refuse to die normally: ").withStyle(ChatFormatting.LIGHT_PURPLE).append(regress).append(refuse));
    }

    public static Optional<ManasSkillInstance> getRegressor(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.REGRESSOR.get());
    }

    /**
     * Returns null when there is no instance, no tag, or no stored sponsor.
     */
    public static UUID getSponsor(ManasSkillInstance instance) {
        CompoundTag tag = instance == null ? null : instance.getTag();
        return tag == null || !tag.hasUUID(TAG_SPONSOR) ? null : tag.getUUID(TAG_SPONSOR);
    }

    /**
     * Players without the skill report 0.
     */
    public static int getRegressionCount(Player player) {
        return getRegressor(player).map(i -> i.getOrCreateTag().getInt(TAG_REGRESSION_COUNT)).orElse(0);
    }

    public static boolean isAwaitingFatalChoice(Player player) {
        // True only while the deadline lies strictly in the future; an expired deadline still in
        // the tag counts as not waiting.
        return getRegressor(player).map(i -> i.getOrCreateTag().getLong(TAG_FATAL_UNTIL) > player.level().getGameTime()).orElse(false);
    }

    /**
     * Clears the pending choice and sets both refusal flags before kill(), so the skill's damage
     * and death hooks let this death happen.
     */
    public static void refuseRegression(ServerPlayer player) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return;

        ManasSkillInstance instance = maybe.get();
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_FATAL_UNTIL);
        tag.remove(TAG_FATAL_CAUSE);
        tag.putBoolean(TAG_REFUSING_DEATH, true);
        player.getPersistentData().putBoolean(PD_REFUSAL_DEATH, true);
        instance.markDirty();
        player.sendSystemMessage(Component.literal("Regression refused.").withStyle(ChatFormatting.RED));
        player.kill();
    }

    /**
     * Read-and-clear flag: it returns true at most once per refused or expired death.
     */
    public static boolean consumeRefusalDeath(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(PD_REFUSAL_DEATH)) return false;
        player.getPersistentData().remove(PD_REFUSAL_DEATH);
        return true;
    }

    /**
     * An involuntary request writes a fresh 60-second deadline, so the player counts as awaiting a
     * choice while RegressorCommand carries it out. A voluntary request leaves the deadline alone.
     */
    public static void requestRegression(ServerPlayer player, boolean voluntary) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return;

        ManasSkillInstance instance = maybe.get();
        if (!voluntary) instance.getOrCreateTag().putLong(TAG_FATAL_UNTIL, player.level().getGameTime() + 1200L);
        instance.markDirty();
        RegressorCommand.executeChosenRegression(player);
    }

    /**
     * Runs the whole regression. The order matters: the worldline and history are recorded before
     * abilities are removed, because both read the skills the player still holds.
     */
    public static void performRegression(ServerPlayer player) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return;

        ManasSkillInstance regressor = maybe.get();
        CompoundTag tag = regressor.getOrCreateTag();
        // A snapshot of the tag taken before any change, restored if the race cannot be applied.
        CompoundTag before = tag.copy();

        recordWorldline(regressor, player);
        recordMasteredAndObtained(regressor, player);
        // The fatal cause gains one more regression on its reduction counter, capped at 20, which
        // matches the 20% cap applied in onTakenDamage.
        String cause = tag.getString(TAG_FATAL_CAUSE);
        if (!cause.isBlank()) {
            CompoundTag reductions = tag.getCompound(TAG_FATAL_REDUCTION);
            reductions.putInt(cause, (int) Math.min(20L, Math.max(0L, reductions.getInt(cause)) + 1L));
            tag.put(TAG_FATAL_REDUCTION, reductions);
        }

        clearTransientWorldlineState(player);
        // On failure, every key is removed and the snapshot is merged back, which undoes the
        // worldline record, the history and the cause counter. The player keeps their skills,
        // because removal comes only after this check.
        if (!resetRaceAndExistence(player, tag)) {
            for (String key : new ArrayList<>(tag.getAllKeys())) tag.remove(key);
            tag.merge(before);
            regressor.markDirty();
            return;
        }
        removeCurrentAbilitiesExceptRegressor(player);
        // Widening to long before adding one keeps the increment from overflowing; the count
        // saturates at Integer.MAX_VALUE.
        int count = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, tag.getInt(TAG_REGRESSION_COUNT)) + 1L);
        tag.putInt(TAG_REGRESSION_COUNT, count);
        // A new start time, highest EP and EP baseline stop the previous worldline's numbers from
        // feeding playtime, records or the EP bonus.
        tag.putLong(TAG_CURRENT_START, player.level().getGameTime());
        tag.putDouble(TAG_HIGHEST_EP, EnergyHelper.getMaxEP(player));
        tag.putDouble(TAG_LAST_EP_FOR_BONUS, TensuraStorages.getExistenceFrom(player).getEP());
        tag.remove(TAG_FATAL_UNTIL);
        tag.remove(TAG_FATAL_CAUSE);
        tag.remove(TAG_TRANSMITTED);
        tag.remove(TAG_LIFE_MODE);
        tag.remove(TAG_LIFE_PENALTY);
        tag.remove(TAG_LIFE_MINUTE_TICKS);
        // Selections and transmissions are cleared and the archive is marked unconfigured, so the
        // player must choose again before the worldline menu opens.
        clearArchiveSelections(tag);
        tag.putBoolean(TAG_ARCHIVE_CONFIGURED, false);
        tag.remove(TAG_TRANSMISSION_PRIORITY);
        regressor.markDirty();

        // Remove life-mode bonuses and the max-health penalty.
        removeModifier(player.getAttribute(Attributes.ATTACK_SPEED), LIFE_ATTACK_SPEED);
        removeModifier(player.getAttribute(Attributes.ARMOR), LIFE_ARMOR);
        removeModifier(player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), LIFE_MASTERY);
        removeModifier(player.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LIFE_LEARNING);
        removeLifePenalty(player);
        // Rebuilt with the new count. After the first regression, mastery and learning gain rise
        // by 1% and magicule regeneration by 0.5%.
        applyEternalSolitudeModifiers(regressor, player);

        // Teleport and full heal come before the random Unique. That draw runs after ability
        // removal, so its pool skips only the retained skills.
        moveToSafeRegressionSpawn(player);
        player.setHealth(player.getMaxHealth());
        grantRandomRegressionUnique(regressor, player);

        // Scenario tracking belongs to the previous worldline and must not leak into the new one.
        ScenarioManager.resetRuntimeTracking(player);

        // Announces the count, notifies the story systems and dispatches a REGRESSION event with
        // value 1.0. It then opens the archive and hands off to group regression.
        player.sendSystemMessage(Component.literal("Regression " + count + " started.").withStyle(ChatFormatting.LIGHT_PURPLE));
        StoryManager.onRegression(player);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.REGRESSION, player).value(1.0D).build());
        openInitialArchive(player);
        RegressorCommand.performAcceptedGroupRegression(player);
    }

    /**
     * Null-safe. Each call hands this player, or their UUID, to another system that keeps
     * per-player runtime state, so none of it carries into the next worldline.
     */
    public static void clearTransientWorldlineState(ServerPlayer player) {
        if (player == null) return;

        // Clear runtime state left over from the previous worldline.
        DokkaebiIntrinsicSkill.removeAllOwnedCages(player);
        NewHeavenKingOfUniversalAccelerationSkill.cancelTimeline(player, null);
        TemporalStasisManager.endForSource(player, false);
        DawnOfCreationManager.onLogout(player);
        DomainManager.clearTransientState(player);

        ScenarioManager.clearRuntimeTracking(player.getUUID());
        ScenarioDrafts.clear(player);
        RuleDrafts.clear(player);
        RuleManager.clearRuntimeCache(player);
        StabSkill.clearRuntimeTracking(player.getUUID());
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.clearRuntimeTracking(player.getUUID());
        SkillStorage.removeTickingSkill(player);
    }

    /**
     * Succeeds only when the stored origin race parses and applyRaceThroughTensuraCommand confirms
     * it took effect. Success resets existence; failure tells the player and makes
     * performRegression roll back.
     */
    private static boolean resetRaceAndExistence(ServerPlayer player, CompoundTag tag) {
        ResourceLocation raceId = ResourceLocation.tryParse(tag.getString(TAG_ORIGIN_RACE));
        if (raceId != null && applyRaceThroughTensuraCommand(player, raceId, true)) {
            resetWorldlineExistenceAfterRace(player);
            return true;
        }

        player.sendSystemMessage(Component.literal("Regression stopped: your original race could not be restored.")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * A worldline starts at 1,000 EP, no gained EP, empty magicules and aura, and full spiritual
     * health. Spiritual health is read after the race swap, so it matches the new race's
     * attribute.
     */
    private static void resetWorldlineExistenceAfterRace(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setEP(1000.0D);
        existence.setGainedEP(0.0D);
        existence.setMagicule(0.0D);
        existence.setAura(0.0D);
        existence.setSpiritualHealth(player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();
        applyRegressionEnergySafety(player);
    }

    /**
     * Success is proved by reading the race back and comparing ids, not by the absence of errors.
     * Unknown races throw on purpose so they reach the same failure message as any other
     * RuntimeException.
     */
    private static boolean applyRaceThroughTensuraCommand(ServerPlayer player, ResourceLocation raceId, boolean resetExistence) {
        if (player.getServer() == null || raceId == null) return false;
        try {
            ManasRace race = RaceAPI.getRaceRegistry().get(raceId);
            if (race == null) throw new IllegalArgumentException("Unknown race " + raceId);
            RaceAPI.getRaceFrom(player).setRace(race, resetExistence, Component.literal("Regression restored the origin race"));
            RaceAPI.getRaceFrom(player).markDirty();

            ResourceLocation applied = currentRaceId(player);
            if (raceId.equals(applied)) return true;
        } catch (RuntimeException ignored) {
            // Fall through to the explicit failure message below.
        }

        player.sendSystemMessage(Component.literal("Couldn't apply starter race " + raceId + ". Please report this race to the mod author.")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    private static ResourceLocation currentRaceId(ServerPlayer player) {
        return RaceAPI.getRaceFrom(player).getRace()
                .map(instance -> instance.getRaceId())
                .orElse(null);
    }

    /**
     * Searches square rings around world spawn out to radius 32, testing only each ring's border.
     * The continue skips interior cells that smaller rings have already covered. Radius 2, for
     * example, tests 16 cells. The standing height comes from the MOTION_BLOCKING_NO_LEAVES
     * heightmap, so leaves are ignored.
     */
    private static BlockPos findSafeRegressionSpawn(ServerLevel level) {
        BlockPos origin = level.getSharedSpawnPos();
        for (int radius = 0; radius <= 32; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos feet = new BlockPos(x, y, z);
                    if (isSafeRegressionSpawn(level, feet)) return feet;
                }
            }
        }

        // With no safe cell found, a platform is forced at spawn. Y is clamped into the build
        // range, a stone floor is placed, and the feet and head blocks are cleared.
        int fallbackY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.getX(), origin.getZ());
        int safeY = Math.max(level.getMinBuildHeight() + 2, Math.min(level.getMaxBuildHeight() - 3, fallbackY));
        BlockPos feet = new BlockPos(origin.getX(), safeY, origin.getZ());
        BlockPos floor = feet.below();
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(feet, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(feet.above(), Blocks.AIR.defaultBlockState());
        return feet;
    }

    /**
     * A spot is safe when it is inside the world border, the floor block has collision, and the
     * feet and head blocks have neither collision nor fluid.
     */
    private static boolean isSafeRegressionSpawn(ServerLevel level, BlockPos feet) {
        if (!level.getWorldBorder().isWithinBounds(feet)) return false;
        BlockPos floor = feet.below();
        boolean solidFloor = !level.getBlockState(floor).getCollisionShape(level, floor).isEmpty();
        boolean clearFeet = level.getBlockState(feet).getCollisionShape(level, feet).isEmpty() && level.getFluidState(feet).isEmpty();
        BlockPos head = feet.above();
        boolean clearHead = level.getBlockState(head).getCollisionShape(level, head).isEmpty() && level.getFluidState(head).isEmpty();
        return solidFloor && clearFeet && clearHead;
    }

    /**
     * Always moves the player to the overworld. The empty flag set makes the coordinates absolute,
     * +0.5 centres the player on the block, the yaw is kept and the pitch is levelled.
     */
    public static void moveToSafeRegressionSpawn(ServerPlayer player) {
        if (player.getServer() == null) return;
        ServerLevel level = player.getServer().overworld();
        BlockPos safeSpawn = findSafeRegressionSpawn(level);
        player.teleportTo(level, safeSpawn.getX() + 0.5D, safeSpawn.getY(), safeSpawn.getZ() + 0.5D, Set.of(), player.getYRot(), 0.0F);
    }

    /**
     * Empties magicules and aura and removes Magicule Poison. The recovery effect is removed
     * before it is re-added, so the new one always lasts exactly 20 ticks at amplifier 255 instead
     * of merging with an old one.
     */
    public static void applyRegressionEnergySafety(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(0.0D);
        existence.setAura(0.0D);
        existence.markDirty();
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        player.removeEffect(ModEffects.REGRESSION_RECOVERY);
        player.addEffect(new MobEffectInstance(ModEffects.REGRESSION_RECOVERY, 20, 255, false, false, true));
    }

    /**
     * The previous random pick is cleared first, so the archive's Unique filter blocks only this
     * worldline's pick. The pool holds only tensura-namespace UNIQUE skills that are transferable
     * and not already held.
     */
    private static void grantRandomRegressionUnique(ManasSkillInstance regressor, ServerPlayer player) {
        CompoundTag regressionTag = regressor.getOrCreateTag();
        regressionTag.remove(TAG_RANDOM_UNIQUE);
        regressor.markDirty();

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ManasSkill> pool = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            ManasSkill candidate = SkillAPI.getSkillRegistry().get(id);
            if (!(candidate instanceof Skill skill)
                    || skill.getType() != SkillType.UNIQUE
                    || isNonTransferable(id)
                    || storage.getSkill(candidate).isPresent()
                    || !"tensura".equals(id.getNamespace())) {
                continue;
            }
            pool.add(candidate);
        }

        // Draws without replacement until learnSkill accepts one. The pick is recorded in
        // TAG_RANDOM_UNIQUE, and isSelectableArchiveSkill and sanitizeArchiveSelection use it to
        // keep that Unique out of the archive selections.
        while (!pool.isEmpty()) {
            ManasSkill chosen = pool.remove(player.getRandom().nextInt(pool.size()));
            if (!storage.learnSkill(chosen)) continue;
            storage.markDirty();
            regressor.getOrCreateTag().putString(TAG_RANDOM_UNIQUE, chosen.getRegistryName().toString());
            regressor.markDirty();
            player.sendSystemMessage(Component.literal("Random Unique: " + chosen.getName().getString()).withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // With the pool empty or every pick refused, Survivor is tried; if that also fails, the
        // player is told that none was available.
        ManasSkill fallback = UniqueSkills.SURVIVOR.get();
        if (storage.learnSkill(fallback)) {
            storage.markDirty();
            regressor.getOrCreateTag().putString(TAG_RANDOM_UNIQUE, fallback.getRegistryName().toString());
            regressor.markDirty();
            player.sendSystemMessage(Component.literal("Random Unique: " + fallback.getName().getString()).withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }

        player.sendSystemMessage(Component.literal("No random Unique Skill was available.").withStyle(ChatFormatting.RED));
    }

    /**
     * Keeps Regressor, Return by Death and Dawn of Creation. The ids are collected first and
     * forgotten afterwards, so the learned-skill collection is not changed while it is being
     * iterated.
     */
    private static void removeCurrentAbilitiesExceptRegressor(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id == null) continue;
            if (id.equals(ModSkills.REGRESSOR.get().getRegistryName())) continue;
            if (id.equals(ModSkills.RETURN_BY_DEATH.get().getRegistryName())) continue;
            if (id.equals(ModSkills.DAWN_OF_CREATION.get().getRegistryName())) continue;
            remove.add(id);
        }
        for (ResourceLocation id : remove) storage.forgetSkill(id, Component.literal("Worldline Reset"));
        storage.markDirty();
    }

    /**
     * Writes a summary of the ending worldline. Number is the count plus one, because the count
     * has not yet been incremented. HighestEP takes the larger of the stored and current max EP.
     * Playtime is the game ticks since the start, never negative.
     */
    private static void recordWorldline(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag line = new CompoundTag();
        int next = tag.getInt(TAG_REGRESSION_COUNT) + 1;
        line.putInt("Number", next);
        line.putDouble("HighestEP", Math.max(tag.getDouble(TAG_HIGHEST_EP), EnergyHelper.getMaxEP(player)));
        line.putLong("Playtime", Math.max(0L, player.level().getGameTime() - tag.getLong(TAG_CURRENT_START)));
        line.putString("Cause", tag.getString(TAG_FATAL_CAUSE));
        RaceAPI.getRaceFrom(player).getRace().ifPresent(r -> {
            if (r.getRace() != null && r.getRace().getRegistryName() != null) {
                line.putString("Race", r.getRace().getRegistryName().toString());
            }
        });

        int obtained = 0;
        int mastered = 0;
        List<String> resistance = new ArrayList<>();
        List<String> intrinsic = new ArrayList<>();
        List<String> common = new ArrayList<>();
        List<String> extra = new ArrayList<>();
        List<String> battlewill = new ArrayList<>();
        List<String> magic = new ArrayList<>();
        List<String> unique = new ArrayList<>();
        List<String> ultimate = new ArrayList<>();

        // SkillsObtained and SkillsMastered are counted before the Regressor and null-id skip, so
        // they include those entries. The per-category lists exclude them.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            obtained++;
            if (learned.isMastered(player)) mastered++;
            ResourceLocation id = learned.getSkillId();
            if (id == null || id.equals(ModSkills.REGRESSOR.get().getRegistryName())) continue;
            ManasSkill ability = learned.getSkill();
            // Battlewill and Magic are tested before the generic Skill branch, so those abilities
            // land in their own lists whatever type they report.
            if (ability instanceof Battlewill) {
                battlewill.add(id.toString());
            } else if (ability instanceof Magic) {
                magic.add(id.toString());
            } else if (ability instanceof Skill tensuraSkill) {
                switch (tensuraSkill.getType()) {
                    case RESISTANCE -> resistance.add(id.toString());
                    case INTRINSIC -> intrinsic.add(id.toString());
                    case COMMON -> common.add(id.toString());
                    case EXTRA -> extra.add(id.toString());
                    case UNIQUE -> unique.add(id.toString());
                    case ULTIMATE -> ultimate.add(id.toString());
                    default -> {
                    }
                }
            }
        }

        line.putInt("SkillsObtained", obtained);
        line.putInt("SkillsMastered", mastered);
        writeStringList(line, WORLDLINE_RESISTANCE, resistance);
        writeStringList(line, WORLDLINE_INTRINSIC, intrinsic);
        writeStringList(line, WORLDLINE_COMMON, common);
        writeStringList(line, WORLDLINE_EXTRA, extra);
        writeStringList(line, WORLDLINE_BATTLEWILL, battlewill);
        writeStringList(line, WORLDLINE_MAGIC, magic);
        writeStringList(line, WORLDLINE_UNIQUE, unique);
        writeStringList(line, WORLDLINE_ULTIMATE, ultimate);

        // getList returns an empty list when the key is missing, and the list is put back
        // explicitly so the new entry is stored either way.
        ListTag lines = tag.getList(TAG_WORLDLINES, Tag.TAG_COMPOUND);
        lines.add(line);
        tag.put(TAG_WORLDLINES, lines);
        instance.markDirty();
    }

    /**
     * Merges this worldline into the lifetime history. Obtained and mastered ids are unions across
     * all worldlines, and the mastery map keeps the highest mastery ever reached per skill. The
     * HashSets do not keep the stored order.
     */
    private static void recordMasteredAndObtained(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        Set<String> obtained = new HashSet<>(readStringList(tag, TAG_OBTAINED_HISTORY));
        Set<String> mastered = new HashSet<>(readStringList(tag, TAG_MASTERED_HISTORY));
        CompoundTag masteryMap = tag.getCompound(TAG_MASTERY_MAP);
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (learned.getSkillId() == null || learned.getSkillId().equals(ModSkills.REGRESSOR.get().getRegistryName())) continue;
            String learnedId = learned.getSkillId().toString();
            obtained.add(learnedId);
            masteryMap.putDouble(learnedId, Math.max(masteryMap.getDouble(learnedId), learned.getMastery()));
            if (learned.isMastered(player)) mastered.add(learnedId);
        }
        tag.put(TAG_MASTERY_MAP, masteryMap);
        writeStringList(tag, TAG_OBTAINED_HISTORY, new ArrayList<>(obtained));
        writeStringList(tag, TAG_MASTERED_HISTORY, new ArrayList<>(mastered));
        instance.markDirty();
    }

    /**
     * Called from outside this class for each kill. Every kill counts per entity type. A target
     * with at least 200 max health also counts as a boss kill for that type and for the overall
     * total that applyProGamer checks.
     */
    public static void recordKill(ServerPlayer player, LivingEntity target) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return;

        ManasSkillInstance instance = maybe.get();
        CompoundTag tag = instance.getOrCreateTag();
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();

        CompoundTag kills = tag.getCompound(TAG_ENTITY_KILLS);
        kills.putInt(type, kills.getInt(type) + 1);
        tag.put(TAG_ENTITY_KILLS, kills);

        if (target.getMaxHealth() >= 200.0F) {
            CompoundTag bosses = tag.getCompound(TAG_BOSS_KILLS);
            bosses.putInt(type, bosses.getInt(type) + 1);
            tag.put(TAG_BOSS_KILLS, bosses);
            tag.putInt(TAG_MASTERED_BOSS_KILLS, tag.getInt(TAG_MASTERED_BOSS_KILLS) + 1);
        }
        instance.markDirty();
    }

    /**
     * Players without the skill count as having used it, so they can never start a group
     * regression.
     */
    public static boolean hasUsedGroupRegression(ServerPlayer player) {
        return getRegressor(player).map(i -> i.getOrCreateTag().getBoolean(TAG_GROUP_USED)).orElse(true);
    }

    public static void markGroupRegressionUsed(ServerPlayer player) {
        getRegressor(player).ifPresent(i -> {
            i.getOrCreateTag().putBoolean(TAG_GROUP_USED, true);
            i.markDirty();
        });
    }

    /**
     * Fills in defaults and trims stale selections before the menu reads the tag.
     */
    public static void openInitialArchive(ServerPlayer player) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return;
        ensureArchiveDefaults(maybe.get(), player);
        RegressorTensuraMenus.openInitial(player);
    }

    /**
     * Until the archive is confirmed, the worldline view is replaced by the initial setup.
     */
    public static void openWorldlineArchive(ServerPlayer player) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return;
        if (!maybe.get().getOrCreateTag().getBoolean(TAG_ARCHIVE_CONFIGURED)) {
            openInitialArchive(player);
            return;
        }
        RegressorTensuraMenus.openWorldlines(player);
    }

    public static void openTransmissionMenu(ServerPlayer player) {
        if (getRegressor(player).isEmpty()) return;
        RegressorTensuraMenus.openTransmission(player);
    }

    /**
     * Only the "race" category is handled; any other value returns without change. The origin race
     * moves to the next entry of the sorted base-race list and wraps around. A current value that
     * is not found starts at index 0. With [a, b, c] and current c, index 3 wraps to a.
     */
    public static void cycleArchiveCategory(ServerPlayer player, String category) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) {
            return;
        }

        if (!"race".equals(category)) {
            return;
        }

        ManasSkillInstance instance = maybe.get();
        CompoundTag tag = instance.getOrCreateTag();
        List<ResourceLocation> races = baseRaceIds(player);
        if (races.isEmpty()) {
            return;
        }

        String current = tag.getString(TAG_ORIGIN_RACE);
        int index = 0;
        for (int i = 0; i < races.size(); i++) {
            if (races.get(i).toString().equals(current)) {
                index = i + 1;
                break;
            }
        }
        tag.putString(TAG_ORIGIN_RACE, races.get(index % races.size()).toString());
        instance.markDirty();
        RegressorTensuraMenus.openInitial(player);
    }

    /**
     * Confirming trims every category, applies the origin race and marks the archive configured.
     * The race step also resets EP to 1,000 and empties magicules and aura. The first small batch
     * of selections is then granted at once and the menu closes.
     */
    public static void confirmArchive(ServerPlayer player) {
        getRegressor(player).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            for (String category : archiveCategoriesAll()) sanitizeArchiveSelection(tag, category);
            applyOriginRace(player, tag);
            tag.putBoolean(TAG_ARCHIVE_CONFIGURED, true);
            instance.markDirty();
            grantInitialTransmission(instance, player);
            player.sendSystemMessage(Component.literal("Regression Archive saved.").withStyle(ChatFormatting.GOLD));
            player.closeContainer();
        });
    }

    /**
     * Counts what is stored per category, including categories the config has disabled.
     */
    public static List<String> archiveSummary(Player player) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return List.of();
        CompoundTag tag = maybe.get().getOrCreateTag();
        List<String> out = new ArrayList<>();
        out.add("Origin Race: " + prettyId(tag.getString(TAG_ORIGIN_RACE)));
        out.add("Resistance Skills: " + readStringList(tag, TAG_RESISTANCE).size());
        out.add("Intrinsic Skills: " + readStringList(tag, TAG_INTRINSIC).size());
        out.add("Common Skills: " + readStringList(tag, TAG_COMMON).size());
        out.add("Extra Skills: " + readStringList(tag, TAG_EXTRA).size());
        out.add("Battlewills: " + readStringList(tag, TAG_BATTLEWILL).size());
        out.add("Magics: " + readStringList(tag, TAG_MAGIC).size());
        out.add("Unique Skills: " + readStringList(tag, TAG_UNIQUE).size());
        out.add("Ultimate Skills: " + readStringList(tag, TAG_ULTIMATE).size());
        return out;
    }

    public static List<CompoundTag> worldlineEntries(Player player) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return List.of();
        ListTag list = maybe.get().getOrCreateTag().getList(TAG_WORLDLINES, Tag.TAG_COMPOUND);
        List<CompoundTag> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(list.getCompound(i));
        return out;
    }

    public static int archiveSelectionLimit(String category) {
        // The category is normalized first, so plural and alias spellings read the same config
        // limit.
        return RegressorConfig.selectionLimit(normalizeArchiveCategory(category));
    }

    /**
     * Only categories with a positive configured limit count as enabled, and the returned list is
     * immutable.
     */
    public static List<String> archiveCategories() {
        List<String> enabled = new ArrayList<>();
        for (String category : archiveCategoriesAll())
            if (archiveSelectionLimit(category) > 0) enabled.add(category);
        return List.copyOf(enabled);
    }

    private static List<String> archiveCategoriesAll() {
        return List.of("resistance", "intrinsic", "common", "extra", "battlewill", "magic", "unique", "ultimate");
    }

    /**
     * Unknown or disabled categories give an empty list; otherwise a new list that callers can
     * change freely.
     */
    public static List<String> archiveSelection(Player player, String category) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return List.of();
        String key = archiveSelectionKey(category);
        if (key == null || archiveSelectionLimit(category) <= 0) return List.of();
        return new ArrayList<>(readStringList(maybe.get().getOrCreateTag(), key));
    }

    public static List<String> worldlineSkills(CompoundTag line, String category) {
        if (line == null) return List.of();
        String key = worldlineSkillKey(category);
        return key == null ? List.of() : new ArrayList<>(readStringList(line, key));
    }

    /**
     * Transferable means the id parses, is registered, and is not caught by the isNonTransferable
     * name rules.
     */
    public static boolean isTransferableArchiveSkill(String idText) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        return id != null && SkillAPI.getSkillRegistry().get(id) != null && !isNonTransferable(id);
    }

    /**
     * The skill must belong to the requested category. For Unique, this worldline's random pick is
     * excluded; a missing Regressor makes every Unique unselectable.
     */
    public static boolean isSelectableArchiveSkill(Player player, String category, String idText) {
        String normalized = normalizeArchiveCategory(category);
        if (!isArchiveSkillInCategory(normalized, idText)) return false;
        if (!"unique".equals(normalized)) return true;

        Optional<ManasSkillInstance> regressor = getRegressor(player);
        if (regressor.isEmpty()) return false;
        String randomUnique = regressor.get().getOrCreateTag().getString(TAG_RANDOM_UNIQUE);
        return randomUnique.isBlank() || !randomUnique.equals(idText);
    }

    private static boolean isArchiveSkillInCategory(String category, String idText) {
        if (!isTransferableArchiveSkill(idText)) return false;
        ResourceLocation id = ResourceLocation.tryParse(idText);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        return skill != null && normalizeArchiveCategory(category).equals(archiveCategoryOf(skill));
    }

    /**
     * Returns "" for abilities that are not Battlewill, Magic or Skill, which matches no category.
     * The switch has no default, so it compiles only while these six cases cover every SkillType.
     */
    private static String archiveCategoryOf(ManasSkill ability) {
        if (ability instanceof Battlewill) return "battlewill";
        if (ability instanceof Magic) return "magic";
        if (!(ability instanceof Skill tensuraSkill)) return "";
        return switch (tensuraSkill.getType()) {
            case RESISTANCE -> "resistance";
            case INTRINSIC -> "intrinsic";
            case COMMON -> "common";
            case EXTRA -> "extra";
            case UNIQUE -> "unique";
            case ULTIMATE -> "ultimate";
        };
    }

    public static String skillDisplayName(String idText) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        // Unregistered ids still get a readable name from prettyId.
        return skill == null ? prettyId(idText) : skill.getName().getString();
    }

    /**
     * The rejection message depends on why the pick failed. Non-transferable ids get the
     * carry-through message, and a rejected Unique gets the pick-another message. Other rejections
     * fail silently.
     */
    public static boolean toggleArchiveSelection(ServerPlayer player, String category, String idText) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty() || !isSelectableArchiveSkill(player, category, idText)) {
            if (!isTransferableArchiveSkill(idText))
                player.sendSystemMessage(Component.literal("That ability can't be carried through Regression.").withStyle(ChatFormatting.RED));
            else if ("unique".equals(normalizeArchiveCategory(category)))
                player.sendSystemMessage(Component.literal("You already got that Unique this worldline. Pick another one.").withStyle(ChatFormatting.YELLOW));
            return false;
        }

        String key = archiveSelectionKey(category);
        int limit = archiveSelectionLimit(category);
        if (key == null || limit <= 0) return false;
        ManasSkillInstance instance = maybe.get();
        CompoundTag tag = instance.getOrCreateTag();
        List<String> selected = readStringList(tag, key);
        // Deselecting is always allowed, even at the limit. Only adding checks the slot count.
        // With a limit of 2 and [a, b], choosing c is refused and choosing a leaves [b].
        if (selected.remove(idText)) {
            writeStringList(tag, key, selected);
            instance.markDirty();
            return true;
        }
        if (selected.size() >= limit) {
            player.sendSystemMessage(Component.literal("No " + prettyArchiveCategory(category) + " selection slots remain.").withStyle(ChatFormatting.RED));
            return false;
        }
        if (!selected.contains(idText)) selected.add(idText);
        writeStringList(tag, key, selected);
        instance.markDirty();
        return true;
    }

    /**
     * Collects the selections of every enabled category, in category order, removes ids already
     * transmitted, then puts the priority list's ids first in its order. Example: common [x, y],
     * magic [z], transmitted {y} and priority [z] give [z, x].
     */
    public static List<String> pendingTransmission(Player player) {
        Optional<ManasSkillInstance> maybe = getRegressor(player);
        if (maybe.isEmpty()) return List.of();

        CompoundTag tag = maybe.get().getOrCreateTag();
        Set<String> transmitted = new HashSet<>(readStringList(tag, TAG_TRANSMITTED));

        // Only selected abilities can be transmitted. The archive counts are capacities,
        // not permission to inherit every ability from an older worldline.
        LinkedHashSet<String> pendingSet = new LinkedHashSet<>();
        for (String category : archiveCategories()) {
            String key = archiveSelectionKey(category);
            if (key != null) pendingSet.addAll(readStringList(tag, key));
        }
        pendingSet.removeAll(transmitted);

        List<String> ordered = new ArrayList<>();
        for (String id : readStringList(tag, TAG_TRANSMISSION_PRIORITY)) {
            if (pendingSet.remove(id)) ordered.add(id);
        }
        ordered.addAll(pendingSet);
        return ordered;
    }

    /**
     * Only pending ids can be prioritized. The id moves to the front of the priority list and to
     * the front of its category list. The category move matters because grantListRange grants by
     * index from the front, so the id now falls inside the first N slots a threshold unlocks.
     */
    public static void prioritizeTransmission(Player player, String id) {
        getRegressor(player).ifPresent(instance -> {
            List<String> pending = pendingTransmission(player);
            if (!pending.contains(id)) return;

            CompoundTag tag = instance.getOrCreateTag();

            // Keep the explicit transmission priority.
            List<String> priority = readStringList(tag, TAG_TRANSMISSION_PRIORITY);
            priority.remove(id);
            priority.add(0, id);
            writeStringList(tag, TAG_TRANSMISSION_PRIORITY, priority);

            // Also move it to the top of its selected archive category.
            for (String key : List.of(
                    TAG_RESISTANCE,
                    TAG_INTRINSIC,
                    TAG_COMMON,
                    TAG_EXTRA,
                    TAG_BATTLEWILL,
                    TAG_MAGIC,
                    TAG_UNIQUE,
                    TAG_ULTIMATE
            )) {
                List<String> category = readStringList(tag, key);
                if (category.remove(id)) {
                    category.add(0, id);
                    writeStringList(tag, key, category);
                    break;
                }
            }

            instance.markDirty();
        });
    }

    /**
     * Picks the first sorted base race when none is set, then trims every category so stale or
     * over-limit entries drop out.
     */
    private static void ensureArchiveDefaults(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getString(TAG_ORIGIN_RACE).isBlank()) {
            List<ResourceLocation> races = baseRaceIds(player);
            if (!races.isEmpty()) tag.putString(TAG_ORIGIN_RACE, races.get(0).toString());
        }
        for (String category : archiveCategoriesAll()) sanitizeArchiveSelection(tag, category);
        instance.markDirty();
    }

    /**
     * Failure is reported only through applyRaceThroughTensuraCommand's message; existence is
     * reset only when the race really changed.
     */
    private static void applyOriginRace(ServerPlayer player, CompoundTag tag) {
        ResourceLocation raceId = ResourceLocation.tryParse(tag.getString(TAG_ORIGIN_RACE));
        if (raceId != null && applyRaceThroughTensuraCommand(player, raceId, true)) {
            resetWorldlineExistenceAfterRace(player);
        }
    }

    private static void clearArchiveSelections(CompoundTag tag) {
        tag.remove(TAG_RESISTANCE);
        tag.remove(TAG_INTRINSIC);
        tag.remove(TAG_COMMON);
        tag.remove(TAG_EXTRA);
        tag.remove(TAG_BATTLEWILL);
        tag.remove(TAG_MAGIC);
        tag.remove(TAG_UNIQUE);
        tag.remove(TAG_ULTIMATE);
    }

    /**
     * A disabled category loses its list. Otherwise, order is kept while duplicates, ids outside
     * the category and the random Unique are dropped, and the list is cut at the limit. With limit
     * 3, [a, a, bad, b, c, d] becomes [a, b, c].
     */
    private static void sanitizeArchiveSelection(CompoundTag tag, String category) {
        String key = archiveSelectionKey(category);
        if (key == null) {
            return;
        }

        int limit = archiveSelectionLimit(category);
        if (limit <= 0) {
            tag.remove(key);
            return;
        }

        LinkedHashSet<String> clean = new LinkedHashSet<>();
        String randomUnique = "unique".equals(normalizeArchiveCategory(category)) ? tag.getString(TAG_RANDOM_UNIQUE) : "";
        for (String id : readStringList(tag, key)) {
            if (isArchiveSkillInCategory(category, id) && (randomUnique.isBlank() || !randomUnique.equals(id))) clean.add(id);
            if (clean.size() >= limit) break;
        }
        writeStringList(tag, key, new ArrayList<>(clean));
    }

    /**
     * Unknown categories map to null, and callers treat that as "nothing to read or write".
     */
    private static String archiveSelectionKey(String category) {
        return switch (normalizeArchiveCategory(category)) {
            case "resistance" -> TAG_RESISTANCE;
            case "intrinsic" -> TAG_INTRINSIC;
            case "common" -> TAG_COMMON;
            case "extra" -> TAG_EXTRA;
            case "battlewill" -> TAG_BATTLEWILL;
            case "magic" -> TAG_MAGIC;
            case "unique" -> TAG_UNIQUE;
            case "ultimate" -> TAG_ULTIMATE;
            default -> null;
        };
    }

    private static String worldlineSkillKey(String category) {
        return switch (normalizeArchiveCategory(category)) {
            case "resistance" -> WORLDLINE_RESISTANCE;
            case "intrinsic" -> WORLDLINE_INTRINSIC;
            case "common" -> WORLDLINE_COMMON;
            case "extra" -> WORLDLINE_EXTRA;
            case "battlewill" -> WORLDLINE_BATTLEWILL;
            case "magic" -> WORLDLINE_MAGIC;
            case "unique" -> WORLDLINE_UNIQUE;
            case "ultimate" -> WORLDLINE_ULTIMATE;
            default -> null;
        };
    }

    /**
     * Lowercases and trims the name, then folds plural and underscore spellings to the singular
     * forms that the switches expect, so " Magics " becomes "magic". A null category becomes "",
     * which matches no case.
     */
    private static String normalizeArchiveCategory(String category) {
        if (category == null) return "";
        String normalized = category.toLowerCase(Locale.ROOT).trim();
        if (normalized.equals("resistances")) return "resistance";
        if (normalized.equals("intrinsics")) return "intrinsic";
        if (normalized.equals("battlewills") || normalized.equals("battle_will") || normalized.equals("battle_wills")) return "battlewill";
        if (normalized.equals("magics")) return "magic";
        if (normalized.equals("uniques")) return "unique";
        if (normalized.equals("ultimates")) return "ultimate";
        return normalized;
    }

    private static String prettyArchiveCategory(String category) {
        return switch (normalizeArchiveCategory(category)) {
            case "resistance" -> "Resistance Skill";
            case "intrinsic" -> "Intrinsic Skill";
            case "common" -> "Common Skill";
            case "extra" -> "Extra Skill";
            case "battlewill" -> "Battlewill";
            case "magic" -> "Magic";
            case "unique" -> "Unique Skill";
            case "ultimate" -> "Ultimate Skill";
            default -> "ability";
        };
    }

    /**
     * Offers only races with no previous evolutions. The two listed jeremis_tensura races,
     * unregistered ids and races that throw during the check are left out. The result is sorted by
     * id text, so cycleArchiveCategory steps through a stable order.
     */
    private static List<ResourceLocation> baseRaceIds(ServerPlayer player) {
        List<ResourceLocation> ids = new ArrayList<>(RaceAPI.getRaceRegistry().getIds());

        // Only starter races (no previous evolutions) are offered; Constellation and
        // Demon King are hidden from the Regressor picker.
        ids.removeIf(id -> {
            if (id != null && "jeremis_tensura".equals(id.getNamespace())
                    && ("constellation".equals(id.getPath()) || "demon_king".equals(id.getPath()))) {
                return true;
            }

            ManasRace race = RaceAPI.getRaceRegistry().get(id);
            if (race == null) return true;
            try {
                ManasRaceInstance created = race.createDefaultInstance();
                return !race.getPreviousEvolutions(created, player).isEmpty();
            } catch (Throwable ignored) {
                // Never let a bad race implementation crash the archive screen.
                return true;
            }
        });
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        return ids;
    }

    /**
     * Reverse of archiveSelectionKey; grantListRange uses it to check that a list's category is
     * still enabled.
     */
    private static String categoryForSelectionKey(String key) {
        if (TAG_RESISTANCE.equals(key)) return "resistance";
        if (TAG_INTRINSIC.equals(key)) return "intrinsic";
        if (TAG_COMMON.equals(key)) return "common";
        if (TAG_EXTRA.equals(key)) return "extra";
        if (TAG_BATTLEWILL.equals(key)) return "battlewill";
        if (TAG_MAGIC.equals(key)) return "magic";
        if (TAG_UNIQUE.equals(key)) return "unique";
        if (TAG_ULTIMATE.equals(key)) return "ultimate";
        return null;
    }

    /**
     * Matches on the path only, in any namespace. The contains checks match anywhere in the path,
     * so a path such as demigod_blade is caught by "god_". A null id counts as non-transferable.
     */
    private static boolean isNonTransferable(ResourceLocation id) {
        if (id == null) return true;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.equals("regressor")
                || path.equals("the_oldest_dream")
                || path.equals("return_by_death")
                || path.equals("returner")
                || path.equals("dawn_of_creation")
                || path.equals("one_for_all")
                || path.startsWith("stigma_")
                || path.contains("god_")
                || path.contains("singular")
                || path.contains("lord_of_exchange");
    }

    /**
     * Runs when the archive is confirmed and grants up to the first two Common, first two Magic
     * and first Battlewill selections.
     */
    private static void grantInitialTransmission(ManasSkillInstance instance, ServerPlayer player) {
        grantListRange(instance, player, TAG_COMMON, 0, 2);
        grantListRange(instance, player, TAG_MAGIC, 0, 2);
        grantListRange(instance, player, TAG_BATTLEWILL, 0, 1);
    }

    /**
     * Runs every tick, and each tier re-grants its range. grantSkill returns early for ids already
     * transmitted, so repeated calls grant nothing new. Uniques are gated on max magicules;
     * everything else is gated on max EP.
     */
    private static void grantTransmissionByEp(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;

        CompoundTag tag = instance.getOrCreateTag();
        double ep = EnergyHelper.getMaxEP(player);
        double maxMp = EnergyHelper.getMaxMagicule(player);

        // Example: with 120,000 EP and 60,000 max magicules, this grants every Common and
        // Resistance selection, the first Unique, the first Extra, the first four Magics and the
        // first two Battlewills.
        if (ep >= 50_000.0) {
            grantListRange(instance, player, TAG_COMMON, 0, Integer.MAX_VALUE);
            grantListRange(instance, player, TAG_RESISTANCE, 0, Integer.MAX_VALUE);
        }
        if (maxMp >= 50_000.0) {
            grantListRange(instance, player, TAG_UNIQUE, 0, 1);
        }
        if (ep >= 100_000.0) {
            grantListRange(instance, player, TAG_EXTRA, 0, 1);
            grantListRange(instance, player, TAG_MAGIC, 0, 4);
            grantListRange(instance, player, TAG_BATTLEWILL, 0, 2);
        }
        if (ep >= 250_000.0) {
            grantListRange(instance, player, TAG_EXTRA, 0, Integer.MAX_VALUE);
            grantListRange(instance, player, TAG_MAGIC, 0, 7);
            grantListRange(instance, player, TAG_BATTLEWILL, 0, Integer.MAX_VALUE);
            grantListRange(instance, player, TAG_INTRINSIC, 0, 1);
        }
        if (ep >= 500_000.0) {
            grantListRange(instance, player, TAG_MAGIC, 0, Integer.MAX_VALUE);
            grantListRange(instance, player, TAG_INTRINSIC, 0, Integer.MAX_VALUE);
        }
        if (maxMp >= 500_000.0) {
            grantListRange(instance, player, TAG_UNIQUE, 0, Integer.MAX_VALUE);
        }
        if (ep >= 1_500_000.0) {
            grantListRange(instance, player, TAG_ULTIMATE, 0, 1);
        }
        if (ep >= 2_500_000.0) {
            grantListRange(instance, player, TAG_ULTIMATE, 0, Integer.MAX_VALUE);
        }
        // Once Regressor is mastered, every 200 ticks (10 s) grants one more skill. It must be
        // selected, mastered in an earlier worldline, not yet transmitted, neither Unique nor
        // Ultimate, and affordable, meaning its acquiring cost does not exceed the player's max
        // EP. The break limits it to one skill per check.
        if (instance.isMastered(player) && player.tickCount % 200 == 0) {
            List<String> mastered = readStringList(tag, TAG_MASTERED_HISTORY);
            Set<String> transmitted = new HashSet<>(readStringList(tag, TAG_TRANSMITTED));
            Set<String> selected = new HashSet<>();
            for (String category : archiveCategories()) {
                String key = archiveSelectionKey(category);
                if (key != null) selected.addAll(readStringList(tag, key));
            }
            for (String idText : mastered) {
                if (transmitted.contains(idText) || !selected.contains(idText)) continue;
                ResourceLocation id = ResourceLocation.tryParse(idText);
                ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
                if (!(skill instanceof Skill tensuraSkill)) continue;
                if (tensuraSkill.getType() == SkillType.UNIQUE || tensuraSkill.getType() == SkillType.ULTIMATE) continue;
                if (EnergyHelper.getMaxEP(player) < tensuraSkill.getDefaultAcquiringMagiculeCost()) continue;
                grantSkill(instance, player, idText);
                break;
            }
        }
    }

    /**
     * Disabled categories are skipped. The range is clamped to the list, so Integer.MAX_VALUE
     * means "all" and short lists simply grant fewer.
     */
    private static void grantListRange(ManasSkillInstance instance, ServerPlayer player, String key, int from, int toExclusive) {
        String category = categoryForSelectionKey(key);
        if (category == null || archiveSelectionLimit(category) <= 0) return;
        List<String> list = readStringList(instance.getOrCreateTag(), key);
        int end = Math.min(list.size(), toExclusive);
        for (int i = Math.max(0, from); i < end; i++) grantSkill(instance, player, list.get(i));
    }

    /**
     * Ids that are unparsable, unregistered or non-transferable return without being marked, so
     * they are checked again on later calls.
     */
    private static void grantSkill(ManasSkillInstance instance, ServerPlayer player, String idText) {
        CompoundTag tag = instance.getOrCreateTag();
        Set<String> transmitted = new HashSet<>(readStringList(tag, TAG_TRANSMITTED));
        if (transmitted.contains(idText)) return;
        ResourceLocation id = ResourceLocation.tryParse(idText);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null || isNonTransferable(id)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // A skill the player already holds is only marked transmitted. A new copy starts at the
        // best recorded mastery, capped at max mastery, or at full mastery if it was ever
        // mastered. If learning fails, the id stays unmarked so later ticks retry it.
        if (storage.getSkill(skill).isEmpty()) {
            ManasSkillInstance copy = skill.createDefaultInstance();
            CompoundTag masteryMap = tag.getCompound(TAG_MASTERY_MAP);
            if (masteryMap.contains(idText)) copy.setMastery(Math.min(copy.getMaxMastery(), masteryMap.getDouble(idText)));
            if (readStringList(tag, TAG_MASTERED_HISTORY).contains(idText)) copy.setMastery(copy.getMaxMastery());
            if (!storage.learnSkill(copy, Component.literal("Transmission"))) return;
            storage.markDirty();
        }

        transmitted.add(idText);
        writeStringList(tag, TAG_TRANSMITTED, new ArrayList<>(transmitted));
        instance.markDirty();
        player.sendSystemMessage(Component.literal("Restored: " + skill.getName().getString()).withStyle(ChatFormatting.AQUA));
    }

    /**
     * Runs only for sponsors whose lock flag is set. Allowed skills are the baseline snapshot, the
     * bookmarked ids and The Oldest Dream; anything else is forgotten with a message. The ids are
     * collected before any forget, so the learned collection is not changed mid-iteration.
     */
    public static void enforceSponsorNaturalSkillLock(ServerPlayer sponsor) {
        CompoundTag data = sponsor.getPersistentData();
        if (!data.getBoolean(PD_SPONSOR_LOCKED)) return;
        Set<String> allowed = new HashSet<>(readStringList(data, PD_BASELINE_SKILLS));
        allowed.addAll(readStringList(data, PD_BOOKMARK_ALLOWED));
        allowed.add(ModSkills.THE_OLDEST_DREAM.get().getRegistryName().toString());

        SkillStorage storage = SkillAPI.getSkillsFrom(sponsor);
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null && !allowed.contains(id.toString())) remove.add(id);
        }
        for (ResourceLocation id : remove) {
            storage.forgetSkill(id, Component.literal("Sponsor contract forbids natural acquisition"));
            sponsor.sendSystemMessage(Component.literal("Sponsor contract blocked: " + id).withStyle(ChatFormatting.DARK_RED));
        }
        if (!remove.isEmpty()) storage.markDirty();
    }

    /**
     * Adds an exception only while the lock is set, and never the same id twice.
     */
    public static void allowSponsorBookmark(ServerPlayer sponsor, ResourceLocation id) {
        CompoundTag data = sponsor.getPersistentData();
        if (!data.getBoolean(PD_SPONSOR_LOCKED) || id == null) return;
        List<String> allowed = readStringList(data, PD_BOOKMARK_ALLOWED);
        if (!allowed.contains(id.toString())) allowed.add(id.toString());
        writeStringList(data, PD_BOOKMARK_ALLOWED, allowed);
    }

    /**
     * Overwrites the baseline with the sponsor's current skill ids; enforceSponsorNaturalSkillLock
     * later keeps only these plus its exceptions.
     */
    public static void snapshotSponsorSkills(ServerPlayer sponsor) {
        List<String> ids = new ArrayList<>();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(sponsor).getLearnedSkills()) {
            if (skill.getSkillId() != null) ids.add(skill.getSkillId().toString());
        }
        writeStringList(sponsor.getPersistentData(), PD_BASELINE_SKILLS, ids);
    }

    /**
     * A hidden 40-tick Luck is refreshed every tick: Luck II normally, and Luck VI once Regressor
     * is mastered with at least 100 boss kills.
     */
    private static void applyProGamer(ManasSkillInstance instance, LivingEntity entity) {
        boolean ruler = instance.isMastered(entity) && instance.getOrCreateTag().getInt(TAG_MASTERED_BOSS_KILLS) >= 100;
        entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 40, ruler ? 5 : 1, false, false, false));
    }

    /**
     * Adds fixed flat bonuses to analysis level and distance only when they are missing, so the
     * per-tick call never stacks them.
     */
    private static void applySagesEye(LivingEntity entity) {
        AttributeInstance level = entity.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
        AttributeInstance distance = entity.getAttribute(TensuraAttributes.ANALYSIS_DISTANCE);
        ResourceLocation levelId = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_sages_eye_level");
        ResourceLocation distanceId = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor_sages_eye_distance");
        if (level != null && level.getModifier(levelId) == null) {
            level.addOrReplacePermanentModifier(new AttributeModifier(levelId, 1000.0D, AttributeModifier.Operation.ADD_VALUE));
        }
        if (distance != null && distance.getModifier(distanceId) == null) {
            distance.addOrReplacePermanentModifier(new AttributeModifier(distanceId, 256.0D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Rebuilt from the regression count each tick, capped at 100. A count of 37 gives +37% mastery
     * and learning gain and +18.5% magicule regeneration. At 100 these reach ×2 and ×1.5. At 0,
     * every modifier is removed and not re-added.
     */
    private static void applyEternalSolitudeModifiers(ManasSkillInstance instance, LivingEntity entity) {
        int count = Math.min(100, instance.getOrCreateTag().getInt(TAG_REGRESSION_COUNT));

        // Each regression (up to 100) raises mastery gain, learning gain and magicule regeneration.
        double mastery = count * 0.01D;
        double learning = count * 0.01D;
        double regen = count * 0.005D;
        replaceModifier(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), ETERNAL_MASTERY, mastery);
        replaceModifier(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), ETERNAL_LEARNING, learning);
        replaceModifier(entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), ETERNAL_MAGIC_REGEN, regen);
    }

    /**
     * Clears every modifier this skill adds except the Sage's Eye pair.
     */
    private static void removeEternalModifiers(LivingEntity entity) {
        removeModifier(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), ETERNAL_MASTERY);
        removeModifier(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), ETERNAL_LEARNING);
        removeModifier(entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), ETERNAL_MAGIC_REGEN);
        removeModifier(entity.getAttribute(Attributes.ATTACK_SPEED), LIFE_ATTACK_SPEED);
        removeModifier(entity.getAttribute(Attributes.ARMOR), LIFE_ARMOR);
        removeModifier(entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), LIFE_MASTERY);
        removeModifier(entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LIFE_LEARNING);
        removeLifePenalty(entity);
    }

    /**
     * Removes the modifier and adds it back, so the value always matches the newest input. A value
     * of 0 leaves no modifier at all. Operation ADD_MULTIPLIED_TOTAL scales the attribute by 1 +
     * value.
     */
    private static void replaceModifier(AttributeInstance attribute, ResourceLocation id, double value) {
        if (attribute == null) return;
        if (attribute.getModifier(id) != null) attribute.removeModifier(id);
        if (value != 0.0D) attribute.addOrReplacePermanentModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void removeModifier(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null && attribute.getModifier(id) != null) attribute.removeModifier(id);
    }

    /**
     * The modifier is capped at -0.95, so max health never falls below 5%; a penalty of 0.4 scales
     * it by 0.6. Current health is then lowered to the new maximum if it exceeds it.
     */
    private static void updateLifePenalty(LivingEntity entity, double penalty) {
        AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) return;
        if (maxHealth.getModifier(LIFE_MAX_HEALTH) != null) maxHealth.removeModifier(LIFE_MAX_HEALTH);
        maxHealth.addOrReplacePermanentModifier(new AttributeModifier(LIFE_MAX_HEALTH, -Math.min(0.95D, penalty), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
    }

    private static void removeLifePenalty(LivingEntity entity) {
        AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null && maxHealth.getModifier(LIFE_MAX_HEALTH) != null) maxHealth.removeModifier(LIFE_MAX_HEALTH);
    }

    /**
     * Each call adds the given fraction of max magicules and aura, clamped at the maximum; 0.01
     * every tick fills an empty pool in 100 ticks.
     */
    private static void regenerateResources(LivingEntity entity, double magicPercent, double auraPercent) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + EnergyHelper.getMaxMagicule(entity) * magicPercent));
        existence.setAura(Math.min(EnergyHelper.getMaxAura(entity), existence.getAura() + EnergyHelper.getMaxAura(entity) * auraPercent));
        existence.markDirty();
    }

    /**
     * Builds a tag key from the damage message id. The id is lowercased and ':' and '.' become
     * '_', so "inFire" becomes "infire". A missing id becomes "unknown".
     */
    private static String damageKey(DamageSource source) {
        String msg = source.getMsgId() == null ? "unknown" : source.getMsgId().toLowerCase(Locale.ROOT);
        return msg.replace(':', '_').replace('.', '_');
    }

    /**
     * Drops the namespace, splits on '_' and capitalizes each word, so "mod:fire_resistance"
     * becomes "Fire Resistance". Null or blank input gives "None".
     */
    public static String prettyId(String value) {
        if (value == null || value.isBlank()) return "None";
        int colon = value.indexOf(':');
        String path = colon >= 0 ? value.substring(colon + 1) : value;
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Returns a new mutable list. A missing key, or one holding a different tag type, gives an
     * empty list.
     */
    public static List<String> readStringList(CompoundTag tag, String key) {
        List<String> out = new ArrayList<>();
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) out.add(list.getString(i));
        return out;
    }

    /**
     * Replaces the whole list under the key; callers must pass the full list, not just additions.
     */
    public static void writeStringList(CompoundTag tag, String key, List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        tag.put(key, list);
    }

    /**
     * Shown on the action bar, above the hotbar. Non-player entities get no message.
     */
    private static void sendAction(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
        }
    }
}
