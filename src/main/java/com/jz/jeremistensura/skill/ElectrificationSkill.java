/*
 * Runs a toggled electric current whose upkeep, bonuses and Strain are driven from tickServer,
 * plus seven pressed or held techniques sharing one instance tag. tickServer calls second once
 * every 20 overworld ticks per player with the skill: it charges upkeep, refreshes attribute
 * bonuses, adds Strain by compatibility and applies Strain side effects, or lets Strain decay
 * while off. Techniques go through ready for cooldown, mastery and cost, shock for damage, and
 * used for cooldown, Strain and mastery. addStrain is where Strain changes and triggers overload
 * at 100, which calls shutDown; shutDown and onToggleOff set the restart lock that onToggleOn
 * checks. Melee hits and incoming damage are adjusted in onDamageEntity and onTakenDamage.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Electrification (Guidebook I.3.12-e): a toggled current (25,000 MP + 5,000 Aura, then 2,500 MP + 500 Aura per
 * second) that speeds and empowers the body and electrifies melee hits, building Strain (0-100, per holder, in the
 * instance tag) by the body's compatibility. Modes: 0 Current (sneak: Maximum Electrification once mastered),
 * 1 Electrical Dodge, 2 Lightning Step, 3 Electrified Strike, 4 Lightning Discharge (1 s hold), 5 Lightning Spear,
 * 6 Thunderclap (sneak-hold 2 s).
 */
public final class ElectrificationSkill extends Skill {
    /**
     * Ordered weakest to strongest; collectorCompatible relies on that ordinal order.
     */
    public enum Compatibility { INCOMPATIBLE, UNSTABLE, COMPATIBLE, PERFECT_CONDUCTOR }

    /**
     * Instance-tag keys: the Strain value, the game time before which toggling on is refused, the
     * game time at which Maximum Electrification ends, and the Electrical Dodge switch.
     */
    private static final String STRAIN = "ElectrificationStrain";
    private static final String LOCK_UNTIL = "ElectrificationLockUntil";
    private static final String MAX_UNTIL = "ElectrificationMaximumUntil";
    private static final String DODGE = "ElectrificationDodge";
    /**
     * Index equals mode number; getModeId wraps with floorMod, so mode -1 reads as thunderclap.
     */
    private static final String[] MODE_IDS = {"current", "electrical_dodge", "lightning_step", "electrified_strike",
            "lightning_discharge", "lightning_spear", "thunderclap"};

    public ElectrificationSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/extra/electrification.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODE_IDS.length;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, MODE_IDS.length);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "electrification." + MODE_IDS[Math.floorMod(mode, MODE_IDS.length)];
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 60;
    }

    /**
     * Sums max EP, max health × 200, max spiritual health × 20, max Aura × 0.1 and armour × 2,000,
     * ×1.5 for bodies under 1 block tall. 500,000 EP, 1,000 health, 2,000 spiritual health,
     * 1,000,000 Aura and 20 armour give 880,000 (UNSTABLE), or 1,320,000 (COMPATIBLE) if short.
     * PERFECT_CONDUCTOR also needs mastery, so a null instance yields COMPATIBLE for any score
     * from 1,000,000.
     */
    public static Compatibility compatibility(LivingEntity entity, ManasSkillInstance instance) {
        double score = EnergyHelper.getMaxEP(entity) + entity.getMaxHealth() * 200.0D
                + entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 20.0D
                + EnergyHelper.getMaxAura(entity) * 0.1D + entity.getArmorValue() * 2_000.0D;
        if (entity.getBbHeight() < 1.0F) score *= 1.5D;
        if (score >= 2_500_000.0D && instance != null && instance.isMastered(entity)) return Compatibility.PERFECT_CONDUCTOR;
        return score >= 1_000_000.0D ? Compatibility.COMPATIBLE : score >= 250_000.0D ? Compatibility.UNSTABLE
                : Compatibility.INCOMPATIBLE;
    }

    public static boolean collectorCompatible(LivingEntity entity) {
        return compatibility(entity, null).ordinal() >= Compatibility.COMPATIBLE.ordinal();
    }

    private static double strain(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getDouble(STRAIN);
    }

    /**
     * Only gains are scaled, ×0.6 once mastered and ×1.1 in metal armour, so decay and negative
     * amounts apply in full: a mastered holder gaining 5 in metal adds 3.3. The clamp is 0..100,
     * or 0..99 for a PERFECT_CONDUCTOR, which therefore never reaches the overload at 100.
     */
    private static void addStrain(ManasSkillInstance instance, LivingEntity entity, double amount) {
        if (amount > 0.0D && instance.isMastered(entity)) amount *= 0.6D;
        if (amount > 0.0D && wearsMetal(entity)) amount *= 1.1D;
        double max = compatibility(entity, instance) == Compatibility.PERFECT_CONDUCTOR ? 99.0D : 100.0D;
        instance.getOrCreateTag().putDouble(STRAIN, Math.max(0.0D, Math.min(max, strain(instance) + amount)));
        instance.markDirty();
        if (strain(instance) >= 100.0D) overload(instance, entity);
    }

    private static boolean maximum(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getLong(MAX_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Healing drops to 75% only while Strain is in [75, 90); from 90 up, and for holders without
     * the skill, it is unchanged.
     */
    public static float modifyHealing(ServerPlayer player, float amount) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ELECTRIFICATION.get()).orElse(null);
        double strain = instance == null ? 0.0D : strain(instance);
        return strain >= 75.0D && strain < 90.0D ? amount * 0.75F : amount;
    }

    /**
     * Decides by substring of each armour item's registry path, so any item id containing iron,
     * chainmail, golden or netherite counts.
     */
    private static boolean wearsMetal(LivingEntity entity) {
        for (ItemStack armor : entity.getArmorSlots()) {
            String path = BuiltInRegistries.ITEM.getKey(armor.getItem()).getPath();
            if (path.contains("iron") || path.contains("chainmail") || path.contains("golden") || path.contains("netherite")) return true;
        }
        return false;
    }

    /**
     * Maximum values override mastered ones, which override the base ones, and every modifier is
     * set to 0 when off. The fall modifier is -1.0 once mastered and -0.5 otherwise, Maximum or
     * not.
     */
    private static void bonuses(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        boolean mastered = instance.isMastered(entity);
        boolean max = on && maximum(instance, entity);
        double movement = !on ? 0.0D : max ? 1.5D : mastered ? 0.6D : 0.4D;
        NewSkillSupport.modifier(entity, Attributes.MOVEMENT_SPEED, "electrification_movement", movement);
        NewSkillSupport.modifier(entity, Attributes.ATTACK_SPEED, "electrification_attack_speed", !on ? 0.0D : max ? 0.75D : mastered ? 0.4D : 0.25D);
        NewSkillSupport.modifier(entity, Attributes.ATTACK_DAMAGE, "electrification_melee", !on ? 0.0D : max ? 2.0D : mastered ? 0.5D : 0.3D);
        NewSkillSupport.modifier(entity, Attributes.JUMP_STRENGTH, "electrification_jump", on ? 0.25D : 0.0D);
        NewSkillSupport.modifier(entity, Attributes.FALL_DAMAGE_MULTIPLIER, "electrification_fall", !on ? 0.0D : mastered ? -1.0D : -0.5D);
    }

    /**
     * Both pools are checked first, with a 0.001 tolerance for rounding, so a shortfall in either
     * refuses before anything is consumed; Aura is consumed only if the magicule consumption
     * succeeded.
     */
    private static boolean pay(LivingEntity entity, double mp, double aura) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() + 0.001D < mp || existence.getAura() + 0.001D < aura) {
            NewSkillSupport.send(entity, "Electrification needs " + (long) mp + " MP and " + (long) aura + " Aura.", ChatFormatting.RED);
            return false;
        }
        return NewSkillSupport.consumeMagicules(entity, mp) && NewSkillSupport.consumeAura(entity, aura);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Remaining lock in ticks, shown rounded up to whole seconds: 21 ticks reads as 2 s.
        long lock = instance.getOrCreateTag().getLong(LOCK_UNTIL) - entity.level().getGameTime();
        if (lock > 0L) NewSkillSupport.send(entity, "Electrification restarts in " + (lock + 19L) / 20L + "s.", ChatFormatting.RED);
        if (lock > 0L || !pay(entity, 25_000.0D, 5_000.0D)) {
            // Reverts the toggle so a refused start leaves the skill off.
            instance.setToggled(false);
            instance.markDirty();
            return;
        }
        bonuses(instance, entity, true);
        // An incompatible body still turns on; second then hurts it every second.
        if (compatibility(entity, instance) == Compatibility.INCOMPATIBLE) {
            NewSkillSupport.send(entity, "Your body rejects the current.", ChatFormatting.RED);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Clearing MAX_UNTIL ends Maximum, and the 10 s (200 tick) lock only lengthens an existing
        // lock, never shortens it.
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(MAX_UNTIL);
        tag.putLong(LOCK_UNTIL, Math.max(tag.getLong(LOCK_UNTIL), entity.level().getGameTime() + 200L));
        instance.markDirty();
        bonuses(instance, entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        bonuses(instance, entity, false);
        super.onForgetSkill(instance, entity);
    }

    /**
     * onToggleOff runs first and sets its own lock; the putLong after it overwrites that with
     * lockSeconds, so the caller's duration is what applies.
     */
    private static void shutDown(ManasSkillInstance instance, LivingEntity entity, int lockSeconds) {
        instance.setToggled(false);
        instance.onToggleOff(entity);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(LOCK_UNTIL, entity.level().getGameTime() + lockSeconds * 20L);
        instance.markDirty();
    }

    /**
     * Resets Strain to 75 before shutting down, so a restart begins in the high-Strain band; then
     * locks for 20 s, removes 15% of max spiritual health and paralyses for 60 ticks at amplifier
     * 1.
     */
    private static void overload(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putDouble(STRAIN, 75.0D);
        shutDown(instance, entity, 20);
        spiritual(entity, entity, entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.15D);
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 60, 1));
        NewSkillSupport.send(entity, "OVERLOAD! The current tears through your body.", ChatFormatting.RED);
    }

    /** Spiritual damage of the current; a lethal hit from Kyrgios during Energy Training is stopped by its manager. */
    private static void spiritual(LivingEntity attacker, LivingEntity target, double amount) {
        if (ElectrificationTrainingManager.interceptTrainingSpiritualDamage(attacker, target, amount)) return;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setSpiritualHealth(Math.max(0.0D, existence.getSpiritualHealth() - amount));
        existence.markDirty();
    }

    /**
     * Metal armour multiplies damage ×2 for Electrified Strike (mode 3) and ×1.2 otherwise, and
     * Maximum adds ×1.5: a 50 strike on an armoured target during Maximum deals 150. The mode is
     * passed into the damage source.
     */
    private void shock(ManasSkillInstance instance, LivingEntity user, LivingEntity target, int mode, float damage, double shp, int paralysis) {
        if (wearsMetal(target)) damage *= mode == 3 ? 2.0F : 1.2F;
        if (maximum(instance, user)) damage *= 1.5F;
        target.hurt(createSource(instance, user, TensuraDamageTypes.MAGIC_GENERIC, mode), damage);
        spiritual(user, target, shp);
        if (paralysis > 0) target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), paralysis, 0));
    }

    public static void tickServer(MinecraftServer server) {
        // Gated on overworld time, so second runs once per second for each player.
        if (server.overworld().getGameTime() % 20L != 0L) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ELECTRIFICATION.get()).ifPresent(instance -> second(instance, player));
        }
    }

    private static void second(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) {
            // While off, Strain decays 2 per second; the negative amount is not scaled and is
            // clamped at 0.
            if (strain(instance) > 0.0D) addStrain(instance, entity, -2.0D);
            return;
        }
        long now = entity.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // MAX_UNTIL present but past means Maximum just ran out; onToggleOff removes the key, so
        // this burnout runs once.
        if (tag.contains(MAX_UNTIL) && !maximum(instance, entity)) {
            shutDown(instance, entity, 30);
            // Raised after shutDown so Strain is at least 75 on restart.
            tag.putDouble(STRAIN, Math.max(75.0D, strain(instance)));
            spiritual(entity, entity, entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.20D);
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 2));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 1));
            NewSkillSupport.send(entity, "Maximum Electrification ends. Your body burns out.", ChatFormatting.GOLD);
            return;
        }
        boolean max = maximum(instance, entity);
        // Upkeep factor is ×0.7 mastered, ×1.25 at Strain 50+, ×1.1 in metal: mastered at Strain
        // 60 without metal gives 0.875, i.e. 2,187.5 MP and 437.5 Aura. Maximum ignores it and
        // costs a flat 40,000 MP and 5,000 Aura.
        double factor = (instance.isMastered(entity) ? 0.7D : 1.0D) * (strain(instance) >= 50.0D ? 1.25D : 1.0D)
                * (wearsMetal(entity) ? 1.1D : 1.0D);
        // Failing to pay shuts the current down with a 10 s lock.
        if (!pay(entity, max ? 40_000.0D : 2_500.0D * factor, max ? 5_000.0D : 500.0D * factor)) {
            shutDown(instance, entity, 10);
            return;
        }
        bonuses(instance, entity, true);
        Compatibility compatibility = compatibility(entity, instance);
        // Gain per second before addStrain's scaling: 5 during Maximum, else 4, 2, 0.5 or 0 by
        // compatibility.
        addStrain(instance, entity, max ? 5.0D : switch (compatibility) {
            case INCOMPATIBLE -> 4.0D;
            case UNSTABLE -> 2.0D;
            case COMPATIBLE -> 0.5D;
            case PERFECT_CONDUCTOR -> 0.0D;
        });
        // addStrain may have overloaded and switched the current off, so the remaining effects
        // stop here.
        if (!instance.isToggled()) return;
        double strain = strain(instance);
        // Incompatible bodies lose 2% of max health every second; Strain 75+ adds the same loss
        // only on game times that are multiples of 100.
        if (compatibility == Compatibility.INCOMPATIBLE || strain >= 75.0D && now % 100L == 0L) {
            entity.hurt(entity.damageSources().magic(), entity.getMaxHealth() * 0.02F);
        }
        // At Strain 90+, each second has a 20% chance of a 20-tick paralysis and a 2% max
        // spiritual health loss.
        if (strain >= 90.0D && entity.getRandom().nextFloat() < 0.2F) {
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 20, 0));
            spiritual(entity, entity, entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.02D);
        }
        // One mastery point on game times that are multiples of 200.
        if (entity instanceof Player player && now % 200L == 0L) instance.addMasteryPoint(player);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only direct hits by the user whose source carries no ability instance get the bonus, so
        // projectiles and technique damage are excluded.
        if (user.level().isClientSide() || !instance.isToggled() || source.getDirectEntity() != user
                || source instanceof TensuraDamageSource ability && ability.tensura$getAbilityInstance() != null) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(user);
        // Bonus is 10 + 5% of current Aura, capped at 250, then ×1.2 on metal armour: 2,000 Aura
        // adds 110, 5,000 Aura hits the cap.
        float extra = (float) Math.min(250.0D, 10.0D + existence.getAura() * 0.05D) * (wearsMetal(target) ? 1.2F : 1.0F);
        amount.set(amount.get() + extra);
        spiritual(user, target, extra * 0.1D);
        if (maximum(instance, user)) {
            // During Maximum the hit chains to up to four enemies within 6 blocks of the target,
            // at half the bonus with no spiritual damage or paralysis.
            NewSkillSupport.enemies(target, 6.0D).stream().filter(chained -> chained != user).limit(4)
                    .forEach(chained -> shock(instance, user, chained, 0, extra * 0.5F, 0.0D, 0));
        }
        addStrain(instance, user, 5.0D);
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        boolean mastered = instance.isMastered(entity);
        // Lightning bolts are handled whether or not the current is on: 2% of the damage becomes
        // Aura up to the maximum, and the hit is cancelled once mastered or cut to 75% otherwise.
        if (source.getMsgId().equals("lightningBolt")) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setAura(Math.min(EnergyHelper.getMaxAura(entity), existence.getAura() + amount.get() * 0.02D));
            existence.markDirty();
            amount.set(mastered ? 0.0F : amount.get() * 0.75F);
            return true;
        }
        // Dodge needs the current on, the dodge switch set, a living attacker striking directly,
        // and an attacker whose max EP is at most ten times the holder's.
        if (!instance.isToggled() || !instance.getOrCreateTag().getBoolean(DODGE) || !(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker || EnergyHelper.getMaxEP(attacker) > EnergyHelper.getMaxEP(entity) * 10.0D) return true;
        float chance = maximum(instance, entity) ? 0.35F : mastered ? 0.20F : 0.15F;
        // Chance is 35% in Maximum, 20% mastered, 15% otherwise, and each dodge costs 5,000 MP on
        // top of 5 Strain.
        if (entity.getRandom().nextFloat() >= chance || !NewSkillSupport.consumeMagicules(entity, 5_000.0D)) return true;
        // Sidestep of 3 blocks to a random side, perpendicular to the look direction (look × up),
        // at the current height.
        Vec3 side = entity.getLookAngle().cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize().scale(entity.getRandom().nextBoolean() ? 3.0D : -3.0D);
        entity.teleportTo(entity.getX() + side.x, entity.getY(), entity.getZ() + side.z);
        addStrain(instance, entity, 5.0D);
        amount.set(0.0F);
        NewSkillSupport.send(entity, "Electrical Dodge!", ChatFormatting.AQUA);
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Mode 1 flips the dodge switch even with the current off; other modes need it on, and
        // mode 0 acts only when sneaking. Modes 4 and 6 fire from onHeld and do nothing on press.
        if (entity.level().isClientSide() || NewSkillSupport.justSwitched(entity, instance)) return;
        if (mode == 1) {
            boolean dodge = !instance.getOrCreateTag().getBoolean(DODGE);
            instance.getOrCreateTag().putBoolean(DODGE, dodge);
            instance.markDirty();
            NewSkillSupport.send(entity, "Electrical Dodge: " + (dodge ? "ON" : "OFF"), ChatFormatting.AQUA);
            return;
        }
        if (!instance.isToggled()) {
            if (mode != 0) NewSkillSupport.send(entity, "The current must be active.", ChatFormatting.RED);
            return;
        }
        if (mode == 0 && entity.isShiftKeyDown()) maximumElectrification(instance, entity);
        else if (mode == 2) lightningStep(instance, entity);
        else if (mode == 3) electrifiedStrike(instance, entity);
        else if (mode == 5) lightningSpear(instance, entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning true keeps the hold going, up to getMaxHeldTime's 60 ticks; false ends it.
        // Discharge fires at 20 ticks, Thunderclap at 40 but only if still sneaking, otherwise the
        // hold just ends.
        if (entity.level().isClientSide() || !instance.isToggled() || mode != 4 && mode != 6) return false;
        if (mode == 4 && heldTicks >= 20) {
            lightningDischarge(instance, entity);
            return false;
        }
        if (mode == 6 && heldTicks >= 40) {
            if (entity.isShiftKeyDown()) thunderclap(instance, entity);
            return false;
        }
        return true;
    }

    /**
     * Cooldown is kept per mode, and modes 5 and 6 need mastery; payment comes last, so a blocked
     * technique costs nothing.
     */
    private boolean ready(ManasSkillInstance instance, LivingEntity entity, int mode, double mp, double aura) {
        if (instance.onCoolDown(mode)) return false;
        if (mode >= 5 && !instance.isMastered(entity)) {
            NewSkillSupport.send(entity, "This technique needs mastered Electrification.", ChatFormatting.RED);
            return false;
        }
        return pay(entity, mp, aura);
    }

    /**
     * A cooldown of 0 leaves the mode's current cooldown as it is; a negative strain lowers
     * Strain.
     */
    private void used(ManasSkillInstance instance, LivingEntity entity, int mode, int cooldown, double strain) {
        if (cooldown > 0) instance.setCoolDown(cooldown, mode);
        addStrain(instance, entity, strain);
        if (entity instanceof Player player) instance.addMasteryPoint(player);
        instance.markDirty();
    }

    /**
     * Needs mastery and no running Maximum; costs 250,000 MP and 100,000 Aura, lasts 600 ticks (30
     * s) and sets a 300 cooldown on mode 0, after which second burns the holder out.
     */
    private void maximumElectrification(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isMastered(entity) || maximum(instance, entity) || !ready(instance, entity, 0, 250_000.0D, 100_000.0D)) return;
        instance.getOrCreateTag().putLong(MAX_UNTIL, entity.level().getGameTime() + 600L);
        bonuses(instance, entity, true);
        used(instance, entity, 0, 300, 0.0D);
        NewSkillSupport.send(entity, "MAXIMUM ELECTRIFICATION", ChatFormatting.AQUA);
    }

    /**
     * Keeps enemies within length + 2 of the user whose projection onto the segment from→to falls
     * inside it and who lie at most 1.5 blocks from it, nearest to from first. From (0,0,0) to
     * (8,0,0), a target at (4,0,1) projects 4 along, lies 1 block off, and is kept.
     */
    private List<LivingEntity> path(LivingEntity entity, Vec3 from, Vec3 to) {
        Vec3 line = to.subtract(from);
        double length = Math.max(0.001D, line.length());
        return NewSkillSupport.enemies(entity, length + 2.0D).stream().filter(target -> {
            double along = target.position().subtract(from).dot(line) / length;
            return along >= 0.0D && along <= length
                    && target.position().subtract(from.add(line.scale(along / length))).length() <= 1.5D;
        }).sorted(Comparator.comparingDouble(target -> target.distanceToSqr(from))).toList();
    }

    /** Moves along the look direction until a wall, up to {@code range}; returns where it stopped. */
    private static Vec3 dash(LivingEntity entity, double range) {
        // The vertical part of the look is dropped, so the dash stays at the same height.
        Vec3 look = entity.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize();
        Vec3 end = entity.position();
        for (double step = 0.5D; step <= range; step += 0.5D) {
            Vec3 next = entity.position().add(look.scale(step));
            BlockPos feet = BlockPos.containing(next);
            // Stops before the first 0.5-block step whose feet or head block is not air; if the
            // first step is blocked the start position is returned.
            if (!entity.level().getBlockState(feet).isAir() || !entity.level().getBlockState(feet.above()).isAir()) break;
            end = next;
        }
        return end;
    }

    /**
     * Dashes up to 8 blocks and shocks everyone crossed for 12 damage, 20 spiritual damage and 40
     * ticks of paralysis. Sneaking with someone in the path instead stops 80% of the way to the
     * nearest of them and shocks no one.
     */
    private void lightningStep(ManasSkillInstance instance, LivingEntity entity) {
        if (!ready(instance, entity, 2, 10_000.0D, 2_500.0D)) return;
        Vec3 from = entity.position();
        Vec3 to = dash(entity, 8.0D);
        List<LivingEntity> crossed = path(entity, from, to);
        if (entity.isShiftKeyDown() && !crossed.isEmpty()) {
            to = from.add(crossed.getFirst().position().subtract(from).scale(0.8D));
            crossed = List.of();
        }
        entity.teleportTo(to.x, to.y, to.z);
        entity.resetFallDistance();
        for (LivingEntity target : crossed) shock(instance, entity, target, 2, 12.0F, 20.0D, 40);
        // Cooldown is 0 during Maximum, 2 mastered, 4 otherwise.
        used(instance, entity, 2, maximum(instance, entity) ? 0 : instance.isMastered(entity) ? 2 : 4, 10.0D);
    }

    /**
     * Needs sneaking and a target within 5 blocks; damage is the user's attack damage attribute +
     * 40, and spiritual damage is 5% of the target's current spiritual health, at most 300.
     */
    private void electrifiedStrike(ManasSkillInstance instance, LivingEntity entity) {
        LivingEntity target = NewSkillSupport.target(entity, 5.0D);
        if (target == null || !entity.isShiftKeyDown()) {
            NewSkillSupport.send(entity, "Sneak and look at a target in reach.", ChatFormatting.GRAY);
            return;
        }
        if (!ready(instance, entity, 3, 15_000.0D, 5_000.0D)) return;
        float physical = (float) entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        double shp = Math.min(300.0D, TensuraStorages.getExistenceFrom(target).getSpiritualHealth() * 0.05D);
        shock(instance, entity, target, 3, physical + 40.0F, shp, 60);
        used(instance, entity, 3, 6, 5.0D);
    }

    /**
     * Damage grows with Strain, 30 × (1 + Strain/100), so 45 at Strain 50. Each enemy within 8
     * blocks is knocked outward at 1.5 with hurtMarked set so the new velocity is sent, and the
     * use lowers Strain by 20.
     */
    private void lightningDischarge(ManasSkillInstance instance, LivingEntity entity) {
        if (!ready(instance, entity, 4, 30_000.0D, 10_000.0D)) return;
        float damage = 30.0F * (1.0F + (float) strain(instance) / 100.0F);
        for (LivingEntity target : NewSkillSupport.enemies(entity, 8.0D)) {
            shock(instance, entity, target, 4, damage, 50.0D, 20);
            target.setDeltaMovement(target.position().subtract(entity.position()).normalize().scale(1.5D));
            target.hurtMarked = true;
        }
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, entity.getX(), entity.getY() + 1.0D, entity.getZ(), 80, 4.0D, 1.0D, 4.0D, 0.2D);
        }
        used(instance, entity, 4, 15, -20.0D);
    }

    /**
     * Hits at most the first five enemies on a 30-block line from the eyes, each 10% weaker than
     * the last and doubled in water or rain: the third (index 2) in rain gets power 1.6, i.e. 400
     * damage and 800 spiritual damage before shock's multipliers.
     */
    private void lightningSpear(ManasSkillInstance instance, LivingEntity entity) {
        if (!ready(instance, entity, 5, 40_000.0D, 15_000.0D)) return;
        NewSkillSupport.lineParticles(entity, 30.0D, ParticleTypes.ELECTRIC_SPARK);
        Vec3 eye = entity.getEyePosition();
        List<LivingEntity> pierced = path(entity, eye, eye.add(entity.getLookAngle().scale(30.0D)));
        for (int index = 0; index < Math.min(5, pierced.size()); index++) {
            LivingEntity target = pierced.get(index);
            float power = (1.0F - index * 0.1F) * (target.isInWaterOrRain() ? 2.0F : 1.0F);
            shock(instance, entity, target, 5, 250.0F * power, 500.0D * power, 40);
        }
        used(instance, entity, 5, 12, 10.0D);
    }

    /**
     * Requires mastery at the full 1,000, not just the mastered state, and shocks everyone on the
     * path of a 25-block dash before moving the user to its end.
     */
    private void thunderclap(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.getMastery() < getMaxMastery()) {
            NewSkillSupport.send(entity, "Thunderclap needs maximum mastery.", ChatFormatting.RED);
            return;
        }
        if (!ready(instance, entity, 6, 100_000.0D, 40_000.0D)) return;
        Vec3 from = entity.position();
        Vec3 to = dash(entity, 25.0D);
        for (LivingEntity target : path(entity, from, to)) shock(instance, entity, target, 6, 150.0F, 200.0D, 80);
        entity.teleportTo(to.x, to.y, to.z);
        entity.resetFallDistance();
        used(instance, entity, 6, 60, 15.0D);
    }
}
