/*
 * Runs a held aura skill whose behaviour depends on the alignment passed to the constructor. While
 * the key is held on the server, onHeld asks for 100 magicules each second and renews a short
 * ACTIVE_UNTIL stamp in the skill tag. It also keeps a movement-speed modifier and a HakiField
 * visual up, and now and then applies Fear (plus Insanity for the Demon King kind) to nearby
 * living entities whose max EP is small next to the EP the aura uses. The stamp is the shared
 * state: onTick drops the speed bonus once it lapses, and the static damage hooks read it through
 * activeMasteredAura to halve damage against mobs the aura overwhelms. Once the skill is mastered,
 * scrolling sets the used-EP fraction.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public final class CosmicAuraSkill extends Skill {
    /**
     * Tag key for the used-EP fraction stored as a whole percent; powerScale falls back to it when
     * POWER_SCALE is absent.
     */
    private static final String USED_EP_PERCENT = "JeremisCosmicAuraEpPercent";
    /**
     * Tag key read as the used-EP fraction, clamped to 0.001..1; onScroll reads it back after
     * HakiSkill.changeEPUsed has run.
     */
    private static final String POWER_SCALE = "scale";
    /**
     * Game time up to which the aura counts as active; onHeld sets it two ticks ahead on every
     * held tick, so it lapses shortly after holding stops.
     */
    private static final String ACTIVE_UNTIL = "JeremisCosmicAuraActiveUntil";
    private static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "cosmic_aura_speed");
    /**
     * Pressure and field radius in blocks; applyPressure also checks squared distance against
     * RADIUS * RADIUS, so the affected area is a sphere, not the box corners.
     */
    private static final double RADIUS = 20.0;
    /**
     * Effects last 60 ticks but are reapplied every 40, so a target that stays in range keeps them
     * without gaps.
     */
    private static final int PRESSURE_INTERVAL_TICKS = 40;
    private static final int PRESSURE_EFFECT_TICKS = 60;
    /**
     * Alignment this instance serves; onHeld stops the aura when the player's current alignment
     * differs.
     */
    private final CosmicAwakeningManager.Alignment kind;

    public CosmicAuraSkill(CosmicAwakeningManager.Alignment kind) {
        super(SkillType.INTRINSIC);
        this.kind = kind;
    }

    public CosmicAwakeningManager.Alignment kind() { return kind; }
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                kind == CosmicAwakeningManager.Alignment.DEMON_KING
                ? "textures/skill/intrinsic/demon_king_aura.png"
                : "textures/skill/intrinsic/constellation_aura.png");
    }
    @Override public double getDefaultAcquiringMagiculeCost() { return 0.0; }
    /**
     * Activation costs nothing here; upkeep is taken per second inside onHeld instead.
     */
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0; }
    public int getMaxMastery() { return 1000; }
    public int getModes(ManasSkillInstance instance) { return 1; }
    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return kind == CosmicAwakeningManager.Alignment.DEMON_KING ? "demon_king_aura.release" : "constellation_aura.release";
    }
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 72000; }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == 0 && instance.getMastery() >= 0.0;
    }

    /**
     * Only mastered instances can retune power. The scale read back is clamped to 0.001..1 and
     * mirrored as a rounded percent before being shown, e.g. 0.347 stores 35.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double amount, int mode) {
        if (!canScroll(instance, entity, mode) || !instance.isMastered(entity)) return;
        HakiSkill.changeEPUsed(instance, entity, amount);
        CompoundTag data = instance.getOrCreateTag();
        double current = Math.max(0.001, Math.min(1.0, data.getDouble(POWER_SCALE)));
        data.putInt(USED_EP_PERCENT, (int) Math.round(current * 100.0));
        instance.markDirty();
        if (entity instanceof ServerPlayer sp) showPower(sp, current);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Resets the field id stored under the same key that updateHakiVisual passes to
        // HakiField.getHaki.
        instance.getOrCreateTag().putInt("JeremisCosmicAuraFieldId", 0);
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance i, LivingEntity entity, int held, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer sp)) return true;
        // A player whose alignment no longer matches loses the stamp and speed bonus, and the hold
        // stops.
        if (CosmicAwakeningManager.alignment(sp) != kind) { clear(i, sp); return false; }
        // Every 20 ticks 100 magicules are consumed; if that fails the aura ends the same way.
        if (held % 20 == 0 && !NewSkillSupport.consumeMagicules(sp, 100.0)) { clear(i, sp); return false; }
        CompoundTag data = i.getOrCreateTag();
        // Two ticks of grace so activeMasteredAura and onTick still see the aura as active between
        // consecutive held ticks.
        data.putLong(ACTIVE_UNTIL, sp.level().getGameTime() + 2L);
        // A tag that was never scrolled defaults to 100% power.
        if (!data.contains(USED_EP_PERCENT)) data.putInt(USED_EP_PERCENT, 100);
        i.markDirty();
        updateHakiVisual(sp, i, mode);
        // Called every tick; replaceSpeed returns early when the amount is unchanged. Mastery
        // raises the bonus from 5% to 10% of total speed.
        replaceSpeed(sp, i.isMastered(sp) ? 0.10 : 0.05);
        // Staggered cadences: particles every 5 ticks, power readout every 10, mastery every 20,
        // pressure every 40; all of them fire together whenever held is a multiple of 40.
        if (held % 5 == 0) particles(sp);
        if (held % PRESSURE_INTERVAL_TICKS == 0) applyPressure(sp, i);
        if (held % 20 == 0) i.addMasteryPoint(sp);
        if (held % 10 == 0) showPower(sp, powerScale(sp, i));
        return true;
    }

    public void onRelease(ManasSkillInstance i, LivingEntity entity, int held, int mode, int max) {
        // Releasing removes the stamp and speed at once instead of waiting out the two-tick grace.
        if (entity instanceof ServerPlayer sp && !entity.level().isClientSide()) clear(i, sp);
    }
    public boolean canTick(ManasSkillInstance i, LivingEntity entity) { return true; }
    public void onTick(ManasSkillInstance i, LivingEntity entity) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer sp)) return;
        // Drops the speed bonus whenever the stamp is in the past; a missing stamp reads as 0, so
        // it counts as expired.
        if (i.getOrCreateTag().getLong(ACTIVE_UNTIL) < sp.level().getGameTime()) replaceSpeed(sp, 0.0);
    }

    /**
     * Each pulse compares every living entity within RADIUS with the aura's used EP: ratio =
     * target max EP / used EP. Below the threshold the target gets Fear at a level from
     * AuraFearScaling and, for the Demon King kind, Insanity at amplifier intensity - 1. Example:
     * used 10000 and target max EP 3000 give ratio 0.3, under 0.75, so intensity is floor(0.7 /
     * 0.15) = 4 and Insanity gets amplifier 3.
     */
    private void applyPressure(ServerPlayer user, ManasSkillInstance instance) {
        double used = usedEp(user, instance);
        // With no EP in use there is no pressure; this also keeps the ratio below from dividing by
        // zero.
        if (used <= 0.0) return;
        AABB box = user.getBoundingBox().inflate(RADIUS);
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != user && user.distanceToSqr(e) <= RADIUS * RADIUS)) {
            // Players whom the transcendence rules exempt at the user's grade are skipped
            // entirely.
            if (target instanceof ServerPlayer tp && TranscendenceManager.ignoresCosmicAura(tp, CosmicAwakeningManager.grade(user))) continue;
            double unaffected = unaffectedThreshold(user, target);
            double ratio = EnergyHelper.getMaxEP(target) / used;
            // Non-finite ratios are skipped, and targets holding at least the threshold share of
            // the user's EP resist the aura.
            if (!Double.isFinite(ratio) || ratio >= unaffected) continue;
            // Floored at 1 so Insanity's amplifier is never negative; each 0.15 that the ratio
            // falls below 1 adds a level.
            int intensity = Math.max(1, (int) Math.floor((1.0 - Math.max(0.0, ratio)) / 0.15));
            int fear = kind == CosmicAwakeningManager.Alignment.CONSTELLATION
                    ? AuraFearScaling.constellation(ratio, unaffected)
                    : AuraFearScaling.demonKing(ratio, unaffected);
            // A fear level of zero or less means the scaling function spared this target.
            if (fear <= 0) continue;
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), PRESSURE_EFFECT_TICKS, fear - 1, false, true));
            if (kind == CosmicAwakeningManager.Alignment.DEMON_KING) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), PRESSURE_EFFECT_TICKS, Math.min(255, intensity - 1), false, true));
            }
        }
    }

    /**
     * Returns the highest ratio (target max EP over used EP) at which a target is still affected,
     * so a lower value spares more targets. Player targets whose transcendence skill level equals
     * the user's grade level get 0.60, as do all targets of the Constellation aura. Under the
     * Demon King aura, an awakened Demon King player ranked above a ranked user gets 0.55, an
     * awakened player of lower grade gets 0.60, and everyone else gets 0.75.
     */
    private double unaffectedThreshold(ServerPlayer user, LivingEntity target) {
        if (target instanceof ServerPlayer tp && TranscendenceManager.skillLevel(tp) == CosmicAwakeningManager.grade(user).level()) return 0.60;
        if (kind == CosmicAwakeningManager.Alignment.CONSTELLATION) return 0.60;
        if (target instanceof ServerPlayer sp && CosmicAwakeningManager.isAwakened(sp)) {
            if (CosmicAwakeningManager.isDemonKing(sp)) {
                int user_rank = CosmicAwakeningManager.demonKingRank(user);
                int target_rank = CosmicAwakeningManager.demonKingRank(sp);
                // The rank check applies only when the user has a positive rank.
                if (user_rank > 0 && target_rank > user_rank) return 0.55;
            }
            if (CosmicAwakeningManager.grade(sp).level() < CosmicAwakeningManager.grade(user).level()) return 0.60;
        }
        return 0.75;
    }
    /**
     * Sends 24 dust particles of size 1.4 around the player's body, colored by alignment and
     * grade; grades outside the three listed fall back to grey.
     */
    private static void particles(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        CosmicAwakeningManager.Grade grade = CosmicAwakeningManager.grade(player);
        Vector3f color = CosmicAwakeningManager.isDemonKing(player)
                ? switch (grade) { case HISTORICAL -> new Vector3f(1.0f, 0.55f, 0.55f); case MYTHICAL -> new Vector3f(0.01f, 0.01f, 0.01f); case NARRATIVE -> new Vector3f(0.45f, 0.01f, 0.02f); default -> new Vector3f(0.50f, 0.50f, 0.50f); }
                : switch (grade) { case HISTORICAL -> new Vector3f(0.35f, 0.82f, 1.0f); case MYTHICAL -> new Vector3f(1.0f, 0.48f, 0.03f); case NARRATIVE -> new Vector3f(0.01f, 0.12f, 0.50f); default -> new Vector3f(0.50f, 0.50f, 0.50f); };
        level.sendParticles(new DustParticleOptions(color, 1.4f), player.getX(), player.getY() + 1.0, player.getZ(), 24, 1.2, 1.1, 1.2, 0.02);
    }

    private void updateHakiVisual(ServerPlayer player, ManasSkillInstance instance, int mode) {
        // Given the field-id tag key, radius, owner and position each tick; when the result is a
        // CosmicAuraField its color and EP are refreshed so the visual follows the current grade
        // and power scale.
        HakiField field = HakiField.getHaki((EntityType) ModEntities.COSMIC_AURA_FIELD.get(), "JeremisCosmicAuraFieldId",
                HakiField.HakiVariant.DEMON_LORD, RADIUS, 0.0, 0, 1.0f, player.position(), player, instance, this, mode);
        if (field instanceof CosmicAuraField aura) {
            aura.setAuraColor(auraColor(player));
            aura.setTranscendenceTexture(false);
            aura.setEp(usedEp(player, instance));
            aura.setEpDifferenceMultiplier(1.0);
            aura.setFearDuration(30);
        }
    }

    /**
     * Same alignment-and-grade palette as the particles, as opaque ARGB ints for the field.
     */
    private static int auraColor(ServerPlayer player) {
        if (CosmicAwakeningManager.isDemonKing(player)) return switch (CosmicAwakeningManager.grade(player)) { case HISTORICAL -> 0xFFFFB8B8; case NARRATIVE -> 0xFF710016; case MYTHICAL -> 0xFF101014; default -> 0xFF777777; };
        return switch (CosmicAwakeningManager.grade(player)) { case HISTORICAL -> 0xFF64CEFF; case NARRATIVE -> 0xFF073D91; case MYTHICAL -> 0xFFFF920F; default -> 0xFF777777; };
    }

    /**
     * Keeps at most one modifier under the SPEED id. An identical multiply-total modifier is left
     * in place; otherwise the old one is removed and, unless amount is 0, a transient one is
     * added, so replaceSpeed(player, 0.0) just removes the bonus.
     */
    private static void replaceSpeed(ServerPlayer player, double amount) {
        AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        AttributeModifier old = attr.getModifier(SPEED);
        if (old != null && old.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL && Math.abs(old.amount() - amount) < 1e-6) return;
        if (old != null) attr.removeModifier(SPEED);
        if (amount != 0.0) attr.addTransientModifier(new AttributeModifier(SPEED, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    /**
     * Ends the aura: without the stamp activeMasteredAura reports nothing and onTick keeps the
     * speed modifier off.
     */
    private static void clear(ManasSkillInstance instance, ServerPlayer player) {
        instance.getOrCreateTag().remove(ACTIVE_UNTIL);
        instance.markDirty();
        replaceSpeed(player, 0.0);
    }

    /**
     * Looks up the aura skill matching the player's own alignment and returns it only when
     * mastered and its stamp is not yet past the current game time; null or unawakened players get
     * empty.
     */
    public static Optional<ManasSkillInstance> activeMasteredAura(ServerPlayer p) {
        if (p == null || !CosmicAwakeningManager.isAwakened(p)) return Optional.empty();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                CosmicAwakeningManager.isDemonKing(p) ? "demon_king_aura" : "constellation_aura");
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(p).getSkill(id);
        if (opt.isEmpty() || !opt.get().isMastered(p)
                || opt.get().getOrCreateTag().getLong(ACTIVE_UNTIL) < p.level().getGameTime()) return Optional.empty();
        return opt;
    }

    /**
     * EP the aura works with: the player's max EP times powerScale, never negative. Example: max
     * EP 20000 at scale 0.25 gives 5000.
     */
    public static double usedEp(ServerPlayer player, ManasSkillInstance instance) {
        return Math.max(0.0, EnergyHelper.getMaxEP(player) * powerScale(player, instance));
    }

    /**
     * Null or unmastered instances use full power. Otherwise the fraction tag wins over the
     * percent tag, and the result is clamped to 0.001..1.
     */
    private static double powerScale(ServerPlayer player, ManasSkillInstance instance) {
        if (instance == null || !instance.isMastered(player)) return 1.0;
        CompoundTag data = instance.getOrCreateTag();
        double scale = data.contains(POWER_SCALE) ? data.getDouble(POWER_SCALE)
                : data.contains(USED_EP_PERCENT) ? data.getInt(USED_EP_PERCENT) / 100.0 : 1.0;
        return Math.max(0.001, Math.min(1.0, scale));
    }

    /**
     * Writes the power to the action bar as a percent clamped to 0.1..100, with whole numbers
     * shown bare and the rest to one decimal: scale 0.5 shows 50 and 0.255 shows 25.5.
     */
    private static void showPower(ServerPlayer player, double scale) {
        double percent = Math.max(0.1, Math.min(100.0, scale * 100.0));
        String text = Math.abs(percent - Math.rint(percent)) < 1e-5
                ? Long.toString(Math.round(percent))
                : Double.toString(Math.round(percent * 10.0) / 10.0);
        player.displayClientMessage(Component.literal(
                (CosmicAwakeningManager.isDemonKing(player) ? "Demon King Aura" : "Constellation Aura")
                        + " power: " + text + "%")
                .withStyle(CosmicAwakeningManager.gradeColor(player)), true);
    }

    /**
     * True when the attacker's mastered aura is active and the target is a Mob whose max EP is at
     * most a tenth of the used EP, e.g. used 10000 overwhelms any mob with max EP up to 1000.
     * Players are not Mobs, so they are never overwhelmed.
     */
    public static boolean overwhelming(ServerPlayer attacker, LivingEntity target) {
        Optional<ManasSkillInstance> aura = activeMasteredAura(attacker);
        if (aura.isEmpty() || !(target instanceof Mob)) return false;
        double used = usedEp(attacker, aura.get());
        return used > 0.0 && EnergyHelper.getMaxEP(target) <= used * 0.10;
    }

    /**
     * Halves the damage when the source's attacking entity is a player whose aura overwhelms the
     * victim; otherwise the amount passes through unchanged.
     */
    public static float modifyOutgoingDamage(LivingEntity victim, DamageSource source, float amount) {
        return source != null && source.getEntity() instanceof ServerPlayer attacker && overwhelming(attacker, victim) ? amount * 0.5f : amount;
    }

    public static void modifySpiritualDamage(LivingEntity victim, Entity attacker, float original,
                                             Changeable<Float> resistance, Changeable<Float> finalDamage) {
        // Against an overwhelmed victim, resistance is set to zero and the final damage to half
        // the original.
        if (attacker instanceof ServerPlayer player && overwhelming(player, victim)) {
            resistance.set(0.0f);
            finalDamage.set(original * 0.5f);
        }
    }
}
