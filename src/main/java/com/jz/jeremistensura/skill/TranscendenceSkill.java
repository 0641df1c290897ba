/*
 * Implements a two-mode intrinsic skill: a held aura mode and a pressed release mode. While the
 * aura is held it drains magicules, adds a speed bonus and drives a haki field visual. It also
 * periodically applies Fear and Insanity to weaker entities nearby. The release mode toggles a
 * timed boost stored in the player's persistent NBT; onTick calls reconcileRelease every tick to
 * reapply that boost or end it with a backlash. onDamageEntity scales outgoing damage by target
 * kind and skill level and schedules a spiritual follow-up hit. Every attribute change goes
 * through replace, which keys each modifier by a fixed id.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Vector3f;

public final class TranscendenceSkill extends Skill {
    /**
     * Mode indexes. nextMode wraps between them, and getModeId maps any index other than
     * MODE_RELEASE to the aura id.
     */
    public static final int MODE_AURA = 0;
    public static final int MODE_RELEASE = 1;
    /**
     * PLAYER_PERSISTED and RELEASE_DATA nest the release compound inside the player's persistent
     * data, and the ACTIVE-through-LAST_MASTERY_TICK keys live inside that compound.
     * AURA_ACTIVE_UNTIL and AURA_POWER_SCALE are stored on the skill instance tag instead.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String RELEASE_DATA = "JeremisTranscendenceRelease";
    private static final String ACTIVE = "Active";
    private static final String ACTIVE_UNTIL = "ActiveUntil";
    private static final String ACTIVE_LEVEL = "ActiveLevel";
    private static final String LAST_USE_DAY = "LastUseDay";
    private static final String LAST_MASTERY_TICK = "LastMasteryTick";
    private static final String AURA_ACTIVE_UNTIL = "JeremisTranscendenceAuraActiveUntil";
    private static final String AURA_POWER_SCALE = "scale";
    /**
     * Used for the entity search box, the squared-distance filter and the haki field radius, so
     * the pressure area and the visual match.
     */
    private static final double AURA_RADIUS = 20.0;
    /**
     * Pressure fires every 40 held ticks but its effects last 60 ticks, so a target that stays in
     * range never has a gap without the effects.
     */
    private static final int AURA_PRESSURE_INTERVAL_TICKS = 40;
    private static final int AURA_PRESSURE_EFFECT_TICKS = 60;

    /**
     * Modifier ids. replace finds and swaps modifiers by these ids, so each bonus exists at most
     * once per attribute.
     */
    private static final ResourceLocation AURA_SPEED = id("transcendence_aura_speed");
    private static final ResourceLocation RELEASE_MAGICULES = id("transcendence_release_magicules");
    private static final ResourceLocation RELEASE_AURA = id("transcendence_release_aura");
    private static final ResourceLocation RELEASE_ARMOR = id("transcendence_release_armor");
    private static final ResourceLocation RELEASE_SPEED = id("transcendence_release_speed");
    /**
     * True only while the follow-up hurt call runs on this thread. onDamageEntity checks it so the
     * follow-up damage is neither multiplied nor used to schedule yet another follow-up.
     */
    private static final ThreadLocal<Boolean> SPIRITUAL_FOLLOWUP = ThreadLocal.withInitial(() -> false);

    public TranscendenceSkill() {
        super(SkillType.INTRINSIC);
    }
    @Override
    public ResourceLocation getSkillIcon() {
        return id("textures/skill/intrinsic/transcendence.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 500_000.0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        // Magicules are drained while the aura is held instead.
        return 0.0;
    }

    @Override
    public int getMaxMastery() {
        return 250;
    }

    @Override
    public int getModes(ManasSkillInstance skill) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance skill, int mode, boolean backward) {
        // floorMod keeps the result in 0..1: stepping backward from 0 gives -1, which wraps to 1.
        return Math.floorMod(mode + (backward ? -1 : 1), getModes(skill));
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance skill, LivingEntity entity) {
        return true;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance skill, LivingEntity entity) {
        // 72,000 ticks is one hour at 20 ticks per second.
        return 72_000;
    }

    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        return mode == MODE_RELEASE ? "transcendence.release" : "transcendence.aura";
    }

    @Override
    public boolean canScroll(ManasSkillInstance skill, LivingEntity entity, int mode) {
        return mode == MODE_AURA && skill.getMastery() >= 0.0;
    }

    @Override
    public void onScroll(ManasSkillInstance skill, LivingEntity entity, double direction, int mode) {
        // Power can only be adjusted once the skill is mastered. The value shown is whatever the
        // tag holds under the scale key after changeEPUsed returns.
        if (!canScroll(skill, entity, mode) || !skill.isMastered(entity)) return;
        HakiSkill.changeEPUsed(skill, entity, direction);
        var data = skill.getOrCreateTag();
        // Clamped to 0.001..1.0, so the display ranges from 0.1% to 100%. A missing key reads as
        // 0.0 and therefore shows the minimum.
        double scale = Math.max(0.001, Math.min(1.0, data.getDouble(AURA_POWER_SCALE)));
        if (entity instanceof ServerPlayer player) showAuraPower(player, scale);
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int ticks, int mode) {
        // On the client, for non-players, and in release mode, holding continues with no effect.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return true;
        if (mode != MODE_AURA) return true;
        // Losing the authority drops the aura and returns false to stop the hold.
        if (TranscendenceManager.skillLevel(player) <= 0) {
            clearAura(skill, player);
            return false;
        }
        // Charges 100 magicules once every 20 ticks. If the charge fails, the aura is cleared and
        // the hold stops.
        if (ticks % 20 == 0 && !NewSkillSupport.consumeMagicules(player, 100.0)) {
            clearAura(skill, player);
            return false;
        }

        // Stamps an expiry two ticks ahead, and every held tick pushes it forward again. If held
        // ticks stop without onRelease running, onTick sees the stamp fall behind game time and
        // zeroes the speed bonus. Example: a stamp written at game time 1000 reads 1002, so by
        // 1003 the bonus is removed.
        skill.getOrCreateTag().putLong(AURA_ACTIVE_UNTIL, player.level().getGameTime() + 2L);
        skill.markDirty();
        // With ADD_MULTIPLIED_TOTAL, 0.05 multiplies final movement speed by 1.05.
        replace(player, Attributes.MOVEMENT_SPEED, AURA_SPEED, 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updateAuraVisual(player, skill);
        // Cadence per held tick count: particles every 5 ticks, power readout every 10, mastery
        // every 20, pressure every 40.
        if (ticks % 5 == 0) whiteParticles(player);
        if (ticks % AURA_PRESSURE_INTERVAL_TICKS == 0) applyAuraPressure(player, skill);
        if (ticks % 20 == 0) skill.addMasteryPoint(player);
        if (ticks % 10 == 0) showAuraPower(player, auraPowerScale(player, skill));
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity entity, int ticks, int mode, int maxTicks) {
        // Only the aura mode acts on release; the release mode reacts to presses instead.
        if (mode == MODE_AURA && entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            clearAura(skill, player);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance skill, LivingEntity entity, int ticks, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;

        if (mode == MODE_AURA) {
            // Reset the stored aura field id.
            skill.getOrCreateTag().putInt("JeremisTranscendenceAuraFieldId", 0);
            skill.markDirty();
            return;
        }

        // Pressing in release mode starts the boost, or ends it early if it is already active.
        if (mode == MODE_RELEASE) toggleRelease(player, skill);
    }

    @Override
    public void onTick(ManasSkillInstance skill, LivingEntity entity) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        // getLong returns 0 for a missing key, so after clearAura removes the stamp this branch
        // keeps the bonus at zero. replace returns early when nothing would change.
        if (skill.getOrCreateTag().getLong(AURA_ACTIVE_UNTIL) < player.level().getGameTime()) {
            replace(player, Attributes.MOVEMENT_SPEED, AURA_SPEED, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
        // Runs on every tick regardless of the selected mode, so the release timer and modifiers
        // follow the stored NBT even while the aura mode is selected.
        reconcileRelease(player);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance skill, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Follow-up damage, non-player users, and damage whose source entity is not the user pass
        // through unchanged. Missing amounts also pass through unchanged.
        if (SPIRITUAL_FOLLOWUP.get() || !(entity instanceof ServerPlayer player) || source == null
                || source.getEntity() != entity || amount == null || !amount.isPresent()) {
            return true;
        }

        int level = TranscendenceManager.skillLevel(player);
        if (level <= 0) return true;

        // Captured before any multiplier, so the follow-up is a share of the base hit, never below
        // zero.
        float original = Math.max(0.0F, amount.get());
        // The cosmic multiplier stacks with the level multiplier. Example: at level 2, a base of
        // 10 against an awakened player becomes 10×1.5 = 15, then 15×1.5 = 22.5. The follow-up is
        // 10×0.10 = 1.0.
        if (isCosmicTarget(target)) amount.set(amount.get() * 1.5F);
        // Applies only while the skill is toggled and the hit comes from another mastered ability,
        // never from this skill itself.
        if (skill.isToggled() && isMasteredAbilityAttack(source, entity)) {
            amount.set(amount.get() * switch (level) {
                case 1 -> 1.25F;
                case 2 -> 1.5F;
                default -> 2.0F;
            });
            float percentage = switch (level) {
                case 1 -> 0.05F;
                case 2 -> 0.10F;
                default -> 0.20F;
            };
            scheduleSpiritualFollowup(skill, player, target, original * percentage);
        }

        // At level 2 or higher, while toggled, the hit itself is marked spiritual.
        if (level >= 2 && skill.isToggled() && source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setSpiritual();
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance skill, LivingEntity entity) {
        // Forgetting the skill drops the aura and ends any active release, which also applies the
        // backlash.
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            clearAura(skill, player);
            finishRelease(player, true);
        }
        super.onForgetSkill(skill, entity);
    }

    /**
     * Uses the same condition as the spiritual marking in onDamageEntity: level 2 or higher and
     * the skill toggled. It returns false when the player has no instance of this skill.
     */
    public static boolean resistanceBypassActive(ServerPlayer player) {
        return player != null && TranscendenceManager.skillLevel(player) >= 2
                && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.TRANSCENDENCE.get())
                .map(ManasSkillInstance::isToggled).orElse(false);
    }

    /**
     * The ability instance must be mastered and must not belong to this skill.
     */
    private static boolean isMasteredAbilityAttack(DamageSource source, LivingEntity entity) {
        if (!(source instanceof TensuraDamageSource tensuraSource)
                || tensuraSource.tensura$getAbilityInstance() == null) return false;
        ManasSkillInstance abilitySkill = tensuraSource.tensura$getAbilityInstance();
        return abilitySkill.getSkill() != ModSkills.TRANSCENDENCE.get()
                && abilitySkill.isMastered(entity);
    }

    private void scheduleSpiritualFollowup(ManasSkillInstance skill,
                                           ServerPlayer player,
                                           LivingEntity target,
                                           float damage) {
        // Nothing is scheduled for a zero or negative amount, or when no server is available.
        if (damage <= 0.0f || player.getServer() == null) return;
        // The source is built immediately; the hurt call is handed to the server's executor.
        DamageSource source = createSource(skill, player, TensuraDamageTypes.SOUL_SCATTER, 0);
        if (source instanceof TensuraDamageSource tensuraSource) tensuraSource.tensura$setSpiritual();
        player.getServer().execute(() -> {
            // Checks both entities again when the task runs: either one dying or the pair ending
            // up in different levels cancels the hit.
            if (!player.isAlive() || !target.isAlive() || target.level() != player.level()) return;
            SPIRITUAL_FOLLOWUP.set(true);
            // The finally block clears the flag even if hurt throws, so later hits are not
            // skipped.
            try { target.hurt(source, damage); } finally { SPIRITUAL_FOLLOWUP.remove(); }
        });
    }

    private static boolean isCosmicTarget(LivingEntity target) {
        return (target instanceof ServerPlayer other
                && CosmicAwakeningManager.isAwakened(other))
                || ManifestationManager.isManifestation(target);
    }

    /**
     * base is the user's max EP times the power scale, raised 1.2× against constellation targets.
     * ratio is the target's max EP divided by that value, and only ratios below the threshold are
     * affected. Example: a user with 1,000,000 EP at full scale against an ordinary target with
     * 300,000 EP gives ratio 0.3, below 0.75. That yields floor(0.7/0.15) = 4 bands, so Insanity
     * amplifier 3.
     */
    private static void applyAuraPressure(ServerPlayer user, ManasSkillInstance skill) {
        int transcendenceLevel = TranscendenceManager.skillLevel(user);
        if (transcendenceLevel <= 0) return;
        CosmicAwakeningManager.Grade userGrade = authorityGrade(transcendenceLevel);
        double base = Math.max(0.0, EnergyHelper.getMaxEP(user)) * auraPowerScale(user, skill);
        for (var target : user.level().getEntitiesOfClass(LivingEntity.class,
                user.getBoundingBox().inflate(AURA_RADIUS),
                entity -> entity != user && entity.isAlive() && user.distanceToSqr(entity) <= AURA_RADIUS * AURA_RADIUS)) {
            // Players whose standing ignores an aura of the user's grade are skipped entirely.
            if (target instanceof ServerPlayer player && TranscendenceManager.ignoresCosmicAura(player, userGrade)) {
                continue;
            }
            double effective = base * (isConstellationTarget(target) ? 1.20 : 1.0);
            // A zero effective value would make ratio infinite or NaN, so that target is skipped.
            if (effective <= 0.0) continue;
            double threshold = isCosmicTarget(target) ? 0.60 : 0.75;
            double ratio = EnergyHelper.getMaxEP(target) / effective;
            if (!Double.isFinite(ratio) || ratio >= threshold) continue;
            // At least one band keeps the Insanity amplifier at zero or above; a negative ratio
            // counts as 0.
            int insanityBands = Math.max(1, (int) Math.floor((1.0 - Math.max(0.0, ratio)) / 0.15));
            int effectLevel = AuraFearScaling.transcendence(ratio, threshold);
            // A Fear level of zero or less skips the target, so Insanity is not applied either.
            if (effectLevel <= 0) continue;
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                    AURA_PRESSURE_EFFECT_TICKS, effectLevel - 1, false, true));
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),
                    AURA_PRESSURE_EFFECT_TICKS, Math.min(255, insanityBands - 1), false, true));
        }
    }

    private static boolean isConstellationTarget(LivingEntity target) {
        return (target instanceof ServerPlayer player
                && CosmicAwakeningManager.isConstellation(player))
                || ManifestationManager.isManifestation(target);
    }

    private static CosmicAwakeningManager.Grade authorityGrade(
            int level
    ) {
        // Clamps the level into 1..3, so any level above 3 maps to MYTHICAL.
        return switch (Math.max(1, Math.min(3, level))) {
            case 1 -> CosmicAwakeningManager.Grade.HISTORICAL;
            case 2 -> CosmicAwakeningManager.Grade.NARRATIVE;
            default -> CosmicAwakeningManager.Grade.MYTHICAL;
        };
    }

    private static void updateAuraVisual(ServerPlayer player, ManasSkillInstance skill) {
        // Runs every held tick, keyed by the same tag key that onPressed zeroes. The field takes
        // the aura radius.
        HakiField field = HakiField.getHaki(
                ModEntities.COSMIC_AURA_FIELD.get(),
                "JeremisTranscendenceAuraFieldId",
                HakiField.HakiVariant.DEMON_LORD,
                AURA_RADIUS,
                0.0,
                0,
                1.0f,
                player.position(),
                player,
                skill,
                ModSkills.TRANSCENDENCE.get(),
                0
        );
        // Only a CosmicAuraField is configured. Its EP uses the same max EP times scale as the
        // pressure base, so the visual reflects the current power.
        if (field instanceof CosmicAuraField cosmicField) {
            cosmicField.setAuraColor(-1);
            cosmicField.setTranscendenceTexture(true);
            cosmicField.setEp(Math.max(0.0, EnergyHelper.getMaxEP(player)) * auraPowerScale(player, skill));
            cosmicField.setEpDifferenceMultiplier(1.0);
            cosmicField.setFearDuration(30);
        }
    }

    private static void whiteParticles(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            // 28 white dust particles spread around the player, one block above the feet.
            level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 1.0f, 1.0f), 1.55f),
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    28, 1.25, 1.15, 1.25, 0.025);
        }
    }

    /**
     * Removes the expiry stamp and the speed bonus. The haki field is not touched here.
     */
    private static void clearAura(ManasSkillInstance skill, ServerPlayer player) {
        skill.getOrCreateTag().remove(AURA_ACTIVE_UNTIL);
        skill.markDirty();
        replace(player, Attributes.MOVEMENT_SPEED, AURA_SPEED, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * A press while active ends the boost early with backlash. Otherwise the day index enforces
     * one use per day. Example: a day time of 50,000 gives floorDiv 50,000/24,000 = day 2.
     */
    private static void toggleRelease(ServerPlayer player, ManasSkillInstance skill) {
        int level = TranscendenceManager.skillLevel(player);
        if (level <= 0) {
            player.sendSystemMessage(Component.literal("Your Transcendence authority has not awakened.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        var data = releaseData(player);
        if (data.getBoolean(ACTIVE)) {
            finishRelease(player, true);
            return;
        }

        long day = Math.floorDiv(player.level().getDayTime(), 24_000L);
        if (data.contains(LAST_USE_DAY, Tag.TAG_ANY_NUMERIC) && data.getLong(LAST_USE_DAY) == day) {
            player.sendSystemMessage(Component.literal("Transcend can only be used once per Minecraft day.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        long now = player.level().getGameTime();
        // 1,200, 3,000 or 6,000 ticks, which at 20 ticks per second are the 1, 2.5 and 5 minutes
        // shown in the message.
        long duration = switch (level) {
            case 1 -> 20L * 60L;
            case 2 -> 50L * 60L;
            default -> 100L * 60L;
        };
        data.putBoolean(ACTIVE, true);
        data.putLong(ACTIVE_UNTIL, now + duration);
        data.putInt(ACTIVE_LEVEL, level);
        data.putLong(LAST_USE_DAY, day);
        // Starting the mastery clock now delays the first mastery point by 20 ticks.
        data.putLong(LAST_MASTERY_TICK, now);
        saveReleaseData(player, data);
        applyReleaseModifiers(player, level, duration);
        player.sendSystemMessage(Component.literal("Transcend activated for " +
                        (level == 1 ? "1 minute." : level == 2 ? "2.5 minutes." : "5 minutes."))
                .withStyle(ChatFormatting.WHITE));
    }

    /**
     * Public entry point, also called from onTick. When inactive it strips the release modifiers.
     * When active it reapplies them on every call, which restores any that went missing; replace
     * makes repeated calls cheap when nothing changed.
     */
    public static void reconcileRelease(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) return;
        var data = releaseData(player);
        if (!data.getBoolean(ACTIVE)) {
            clearReleaseModifiers(player);
            return;
        }

        long now = player.level().getGameTime();
        // Clamping means a missing or out-of-range stored level is treated as 1..3.
        int level = Math.max(1, Math.min(3, data.getInt(ACTIVE_LEVEL)));
        // Ends with backlash once the authority is lost or the stored end time is reached.
        if (TranscendenceManager.skillLevel(player) <= 0 || now >= data.getLong(ACTIVE_UNTIL)) {
            finishRelease(player, true);
            return;
        }

        // Remaining ticks are floored at 1 and used as the Strength duration.
        applyReleaseModifiers(player, level, Math.max(1L, data.getLong(ACTIVE_UNTIL) - now));
        // Awards one mastery point per 20 ticks of active release and saves the new tick.
        if (now - data.getLong(LAST_MASTERY_TICK) >= 20L) {
            SkillAPI.getSkillsFrom(player).getSkill(ModSkills.TRANSCENDENCE.get())
                    .ifPresent(instance -> instance.addMasteryPoint(player));
            data.putLong(LAST_MASTERY_TICK, now);
            saveReleaseData(player, data);
        }
    }

    /**
     * An ADD_MULTIPLIED_TOTAL amount of 1.0 doubles max magicules and max aura. Armor gets a flat
     * 50, 100 or 200 by level, and speed a flat 0.15. Strength amplifiers 9, 19 and 49 correspond
     * to effect levels 10, 20 and 50.
     */
    private static void applyReleaseModifiers(ServerPlayer player, int level, long ticksRemaining) {
        replace(player, TensuraAttributes.MAX_MAGICULE, RELEASE_MAGICULES, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player, TensuraAttributes.MAX_AURA, RELEASE_AURA, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player, Attributes.ARMOR, RELEASE_ARMOR, switch (level) {
            case 1 -> 50.0;
            case 2 -> 100.0;
            default -> 200.0;
        }, AttributeModifier.Operation.ADD_VALUE);
        replace(player, Attributes.MOVEMENT_SPEED, RELEASE_SPEED, 0.15, AttributeModifier.Operation.ADD_VALUE);

        int amplifier = switch (level) {
            case 1 -> 9;
            case 2 -> 19;
            default -> 49;
        };
        var current = player.getEffect(MobEffects.DAMAGE_BOOST);
        int duration = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, ticksRemaining));
        // The effect is re-added only if missing, weaker, or shorter than min(40, remaining).
        // Example: with 1,000 ticks left and 30 on the effect, it is refreshed; near the end the
        // threshold shrinks to the remaining ticks.
        if (current == null || current.getAmplifier() < amplifier
                || current.getDuration() < Math.min(40, duration)) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_BOOST,
                    duration,
                    amplifier,
                    false,
                    true,
                    true
            ));
        }
    }

    /**
     * If no release is active, the method only strips modifiers. LAST_USE_DAY is kept, so the
     * daily limit still holds after ending.
     */
    private static void finishRelease(ServerPlayer player, boolean applyArbitraryEnd) {
        if (player == null) return;
        var data = releaseData(player);
        if (!data.getBoolean(ACTIVE)) {
            clearReleaseModifiers(player);
            return;
        }
        int usedLevel = Math.max(1, Math.min(3, data.getInt(ACTIVE_LEVEL)));
        data.remove(ACTIVE);
        data.remove(ACTIVE_UNTIL);
        data.remove(ACTIVE_LEVEL);
        data.remove(LAST_MASTERY_TICK);
        saveReleaseData(player, data);
        clearReleaseModifiers(player);
        int boostLevel = switch (usedLevel) {
            case 1 -> 9;
            case 2 -> 19;
            default -> 49;
        };
        var currentBoost = player.getEffect(MobEffects.DAMAGE_BOOST);
        // Strength is removed only when its amplifier matches the one this release level grants,
        // so a Strength effect at another amplifier is left as it is.
        if (currentBoost != null && currentBoost.getAmplifier() == boostLevel) {
            player.removeEffect(MobEffects.DAMAGE_BOOST);
        }

        if (applyArbitraryEnd) {
            // Backlash lasts 12,000, 6,000 or 600 ticks (10 minutes, 5 minutes, 30 seconds), so
            // higher levels recover faster. Each effect is applied at amplifier 1.
            int duration = switch (usedLevel) {
                case 1 -> 60 * 20 * 10;
                case 2 -> 60 * 20 * 5;
                default -> 30 * 20;
            };
            player.addEffect(new MobEffectInstance(io.github.manasmods.tensura.registry.effect.TensuraMobEffects
                    .getReference(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.PARALYSIS), duration, 1, false, true, true));
            player.addEffect(new MobEffectInstance(io.github.manasmods.tensura.registry.effect.TensuraMobEffects
                    .getReference(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.FRAGILITY), duration, 1, false, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 1, false, true, true));
            player.sendSystemMessage(Component.literal("Transcend ended. Its backlash has taken hold.")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static void clearReleaseModifiers(ServerPlayer player) {
        replace(player, TensuraAttributes.MAX_MAGICULE, RELEASE_MAGICULES, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player, TensuraAttributes.MAX_AURA, RELEASE_AURA, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player, Attributes.ARMOR, RELEASE_ARMOR, 0.0, AttributeModifier.Operation.ADD_VALUE);
        replace(player, Attributes.MOVEMENT_SPEED, RELEASE_SPEED, 0.0, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Clears all modifiers this class adds. It also deletes the whole release compound, including
     * LAST_USE_DAY, so the daily limit resets. The aura stamp on the skill tag is left alone.
     */
    public static void resetRuntime(ServerPlayer player) {
        if (player == null) return;
        clearReleaseModifiers(player);
        replace(player, Attributes.MOVEMENT_SPEED, AURA_SPEED, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        CompoundTag root = player.getPersistentData();
        if (root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) {
            CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
            persisted.remove(RELEASE_DATA);
            root.put(PLAYER_PERSISTED, persisted);
        }
    }

    private static double auraPowerScale(ServerPlayer player, ManasSkillInstance skill) {
        // The stored scale is used only once mastered; an unmastered skill always runs at full
        // power. A missing key counts as 1.0.
        if (skill != null && skill.isMastered(player)) {
            double storedScale = skill.getOrCreateTag().contains(AURA_POWER_SCALE)
                    ? skill.getOrCreateTag().getDouble(AURA_POWER_SCALE)
                    : 1.0;
            return Math.max(0.001, Math.min(1.0, storedScale));
        }
        return 1.0;
    }

    private static void showAuraPower(ServerPlayer player, double scale) {
        int level = TranscendenceManager.skillLevel(player);
        String authority = switch (level) {
            case 1 -> "Historical";
            case 2 -> "Narrative";
            default -> "Mythical";
        };
        // Whole percentages print without decimals, others with one. Example: scale 0.25 gives
        // "25"; scale 0.1234 gives 12.34, shown as "12.3".
        double percentage = Math.max(0.1, Math.min(100.0, scale * 100.0));
        String value = Math.abs(percentage - Math.rint(percentage)) < 0.00001
                ? Long.toString(Math.round(percentage))
                : Double.toString(Math.round(percentage * 10.0) / 10.0);
        // The true flag sends the text to the action bar rather than the chat.
        player.displayClientMessage(Component.literal(
                "Transcendent Aura power: " + value + "% — Level " + level + " / " + authority + " authority")
                .withStyle(ChatFormatting.WHITE), true);
    }

    /**
     * Does nothing if the player lacks the attribute or the amount is not finite. It also skips
     * when the same operation and amount are already present. Otherwise it swaps the old modifier
     * out, and an amount of 0 just removes it.
     */
    private static void replace(ServerPlayer player,
                                Holder<Attribute> attribute,
                                ResourceLocation id,
                                double amount,
                                AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null || !Double.isFinite(amount)) return;
        AttributeModifier existing = instance.getModifier(id);
        if (existing != null && existing.operation() == operation
                && Math.abs(existing.amount() - amount) < 0.000001) return;
        if (existing != null) instance.removeModifier(id);
        if (amount != 0.0) {
            // Transient, so the modifier is not saved with the player.
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * Creates any missing compounds and attaches them before returning, so the returned tag is
     * already part of the player's persistent data.
     */
    private static CompoundTag releaseData(ServerPlayer player) {
        var root = player.getPersistentData();
        var persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        var data = persisted.contains(RELEASE_DATA, Tag.TAG_COMPOUND)
                ? persisted.getCompound(RELEASE_DATA) : new CompoundTag();
        persisted.put(RELEASE_DATA, data);
        root.put(PLAYER_PERSISTED, persisted);
        return data;
    }

    /**
     * Puts the compound back under the nested keys, so a tag created outside releaseData is also
     * stored.
     */
    private static void saveReleaseData(ServerPlayer player, CompoundTag data) {
        var root = player.getPersistentData();
        var persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        persisted.put(RELEASE_DATA, data);
        root.put(PLAYER_PERSISTED, persisted);
    }

    private static ResourceLocation id(String path) {
        // Every id in this class uses the jeremis_tensura namespace.
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
