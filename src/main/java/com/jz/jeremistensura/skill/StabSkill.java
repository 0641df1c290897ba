/*
 * Implements a three-mode stab skill that spends Aura, strikes living entities along the user's
 * look ray, and builds a repetition stack that raises later damage. Weak and normal stabs fire
 * from onPressed, while the strong stab fires from onRelease and is scaled by how long the key was
 * held. Each mode checks cooldown and Aura, collects targets with selectTargetsOnLine, and hits
 * each one through applyStabDamage; registerSuccessfulStab then records stats and mastery.
 * Repetition, counters and timestamps live in the skill instance's tag. A static in-memory map
 * counts hits per user and target and opens a short glow window that boosts the next hit. onTick
 * resets idle repetition and prunes that map.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StabSkill extends Skill {
    /**
     * Mode indices match getModeId and getModeLearningList; onPressed handles 0 and 1, onRelease
     * handles 2.
     */
    public static final int MODE_WEAK_STAB = 0;
    public static final int MODE_NORMAL_STAB = 1;
    public static final int MODE_STRONG_STAB = 2;

    /**
     * Keys in the instance tag. Repetition is held within 0..20, and the other counters only ever
     * increase; the static getters below read them back, with 0 for an absent key.
     */
    protected static final String TAG_REPETITION = "StabRepetition";
    protected static final String TAG_LAST_STAB_TICK = "StabLastTick";
    protected static final String TAG_WEAK_USES = "StabWeakUses";
    protected static final String TAG_WEAK_HITS = "StabWeakHits";
    protected static final String TAG_NORMAL_HITS = "StabNormalHits";
    protected static final String TAG_TOTAL_HITS = "StabTotalHits";
    protected static final String TAG_KILLS = "StabKills";
    protected static final String TAG_GLOW_HITS = "StabGlowHits";
    /**
     * Counts each rise into 20 stacks from below, not the time spent at 20.
     */
    protected static final String TAG_MAX_STACKS_REACHED = "StabTwentyStacks";
    protected static final String TAG_BOSS_FINISHERS = "StabBossFinishers";

    // Per user, per target hit tracking used for the suspicion glow
    private static final Map<UUID, Map<UUID, SuspicionState>> SUSPICION = new HashMap<>();

    public StabSkill() {
        this(SkillType.UNIQUE);
    }

    /**
     * Lets subclasses pick a different SkillType while reusing all mode logic.
     */
    protected StabSkill(SkillType type) {
        super(type);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/stab.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 200000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Each mode instead pays in Aura through drainAura.
        return 0.0D;
    }

    public int getMaxMastery() {
        return 500;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(MODE_WEAK_STAB, MODE_NORMAL_STAB, MODE_STRONG_STAB);
    }

    /**
     * Wraps out-of-range modes first: forward from 2 gives (2+1)%3=0, and reverse from 0 gives
     * floorMod(-1,3)=2. The stored switch tick makes onPressed and onRelease ignore input for 2
     * ticks after a switch.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // The floor of 1 keeps floorMod from dividing by zero if getModes ever returns 0.
        int modes = Math.max(1, getModes(instance));
        int normalized = Math.floorMod(currentMode, modes);
        instance.getOrCreateTag().putLong("JeremisStabModeSwitchTick", entity.level().getGameTime());
        instance.markDirty();
        if (reverse) {
            return Math.floorMod(normalized - 1, modes);
        }

        return (normalized + 1) % modes;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        this.unlockAllModes(instance, entity);
    }

    /**
     * Raises each mode's stored learning points to at least its requirement without lowering
     * existing progress, so every mode is usable right after learning; cooldowns are then cleared.
     */
    protected void unlockAllModes(ManasSkillInstance instance, LivingEntity entity) {
        var tag = instance.getOrCreateTag();
        for (int mode = 0; mode < this.getModes(instance); mode++) {
            String modeId = this.getModeId(instance, mode);
            double required = Math.max(0.0D, this.getLearningPointRequirement(instance, entity, mode));
            double current = tag.getDouble(modeId);
            tag.putDouble(modeId, Math.max(current, required));
        }
        instance.setCoolDowns(0);
        instance.markDirty();
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WEAK_STAB -> "stab.weak_stab";
            case MODE_NORMAL_STAB -> "stab.normal_stab";
            case MODE_STRONG_STAB -> "stab.strong_stab";
            default -> super.getModeId(instance, mode);
        };
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 30;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long gameTick = entity.level().getGameTime();
        long lastTick = tag.getLong(TAG_LAST_STAB_TICK);

        // lastTick > 0 skips an instance that has never stabbed, since a missing key reads as 0.
        // Stacks drop to 0 once more than 100 ticks pass without a hit.
        if (lastTick > 0L && gameTick - lastTick > 100L && tag.getInt(TAG_REPETITION) > 0) {
            tag.putInt(TAG_REPETITION, 0);
            instance.markDirty();
        }

        // Runs over the whole static map on every tick of every ticking instance, not only this
        // user's entries.
        cleanupSuspicion(gameTick);

        // Shows the stack count on the action bar once every 20 game ticks.
        if (entity instanceof ServerPlayer player && gameTick % 20L == 0L) {
            action(player, "Repetition: " + tag.getInt(TAG_REPETITION) + "/20", ChatFormatting.AQUA);
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        // A missing key reads as 0, so this only blocks input within 2 ticks of a real nextMode
        // call.
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong("JeremisStabModeSwitchTick") <= 2L) {
            return;
        }

        // Strong stab is charged by holding and fires in onRelease instead.
        if (mode == MODE_STRONG_STAB) {
            return;
        }

        if (!canUseWeaponMode(entity, instance)) {
            return;
        }

        if (mode == MODE_WEAK_STAB) {
            useWeakStab(instance, entity);
        } else if (mode == MODE_NORMAL_STAB) {
            useNormalStab(instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (entity.level().isClientSide()) {
            return;
        }

        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong("JeremisStabModeSwitchTick") <= 2L) {
            return;
        }

        if (mode != MODE_STRONG_STAB) {
            return;
        }

        // Same sword rule as the press modes: an unmastered user needs a SwordItem in the main
        // hand.
        if (!canUseWeaponMode(entity, instance)) {
            return;
        }

        useStrongStab(instance, entity, heldTicks);
    }

    /**
     * Cooldown is ignored once mastered. Base damage is 20 plus weaponDamage, so an attack value
     * of 8 gives 28, aimed at the single nearest entity within 4.5 blocks.
     */
    protected void useWeakStab(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isMastered(entity) && instance.onCoolDown(MODE_WEAK_STAB)) {
            return;
        }

        if (!drainAura(entity, 500.0D)) {
            send(entity, "Not enough Aura for Weak Stab.", ChatFormatting.RED);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Counted before targeting, so misses still add to weak uses.
        tag.putInt(TAG_WEAK_USES, tag.getInt(TAG_WEAK_USES) + 1);

        double baseDamage = 20.0D + weaponDamage(entity);
        List<LivingEntity> targets = selectTargetsOnLine(entity, 4.5D, 0.9D, 1);
        boolean landed = false;
        for (LivingEntity target : targets) {
            float dealt = applyStabDamage(instance, entity, target, baseDamage, 1.0D, false, false, 0.25D, 1.25D, false);
            if (dealt > 0.0F) {
                landed = true;
                // Only hits that dealt damage count as a stab or feed the glow tracker.
                registerSuccessfulStab(instance, entity, target, true, false, dealt, MODE_WEAK_STAB);
                interruptUse(target);
            }
        }

        spawnLineParticles(entity, 4.5D, false);
        entity.swing(InteractionHand.MAIN_HAND);
        if (!instance.isMastered(entity)) {
            instance.setCoolDown(3, MODE_WEAK_STAB);
        }

        // A stab that hits nothing costs 5 stacks through consumeMiss.
        if (!landed) {
            consumeMiss(instance);
        }
    }

    protected void useNormalStab(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isMastered(entity) && instance.onCoolDown(MODE_NORMAL_STAB)) {
            return;
        }

        if (!drainAura(entity, 2000.0D)) {
            send(entity, "Not enough Aura for Normal Stab.", ChatFormatting.RED);
            return;
        }

        double ep = TensuraStorages.getExistenceFrom(entity).getEP();
        // Scales with the user's EP: EP 100000 gives 20, plus a weapon value of 8 times 1.25 gives
        // 10, for 30 total.
        double baseDamage = (ep * 0.0002D) + (weaponDamage(entity) * 1.25D);
        List<LivingEntity> targets = selectTargetsOnLine(entity, 10.0D, 1.0D, 4);

        boolean landed = false;
        int index = 0;
        for (LivingEntity target : targets) {
            // Nearest target takes 100%, then 90%, 80% and 70%; with at most 4 targets the 0.6
            // floor is never reached.
            double modifier = Math.max(0.6D, 1.0D - (index * 0.1D));
            float dealt = applyStabDamage(instance, entity, target, baseDamage * modifier, 1.0D, false, false, 0.3D, 1.0D, false);
            if (dealt > 0.0F) {
                landed = true;
                registerSuccessfulStab(instance, entity, target, false, true, dealt, MODE_NORMAL_STAB);
                interruptUse(target);
            }
            // Increments even when a target takes no damage, so falloff follows list position, not
            // the number of hits.
            index++;
        }

        spawnLineParticles(entity, 10.0D, true);
        entity.swing(InteractionHand.MAIN_HAND);
        if (!instance.isMastered(entity)) {
            instance.setCoolDown(3, MODE_NORMAL_STAB);
        }

        if (!landed) {
            consumeMiss(instance);
        }
    }

    protected void useStrongStab(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!instance.isMastered(entity) && instance.onCoolDown(MODE_STRONG_STAB)) {
            return;
        }

        if (!drainAura(entity, 10000.0D)) {
            send(entity, "Not enough Aura for Strong Stab.", ChatFormatting.RED);
            return;
        }

        double ep = TensuraStorages.getExistenceFrom(entity).getEP();
        // Charge is heldTicks/30 held within 0.25..1: 15 ticks gives 0.5 and a 0.9 multiplier, 3
        // ticks gives 0.25 and 0.85, and 30 or more gives 1.0.
        double charge = Math.min(1.0D, Math.max(0.25D, heldTicks / 30.0D));
        // EP 100000 gives 40, plus 8 times 1.5 gives 12, for 52; at 15 held ticks that becomes
        // 46.8.
        double baseDamage = (ep * 0.0004D) + (weaponDamage(entity) * 1.5D);
        double damage = baseDamage * (0.8D + (charge * 0.2D));

        // No target cap, so every entity on the 30-block line is hit.
        List<LivingEntity> targets = selectTargetsOnLine(entity, 30.0D, 1.35D, Integer.MAX_VALUE);
        boolean landed = false;
        for (LivingEntity target : targets) {
            float dealt = applyStabDamage(instance, entity, target, damage, 1.15D, true, true, 1.0D, 1.0D, true);
            if (dealt > 0.0F) {
                landed = true;
                registerSuccessfulStab(instance, entity, target, false, false, dealt, MODE_STRONG_STAB);
                interruptUse(target);
                // Uses the same argument pattern as vanilla melee knockback, pushing the target
                // away from the user.
                target.knockback(1.1D, entity.getX() - target.getX(), entity.getZ() - target.getZ());
            }
        }

        // A near-full charge (0.95 or more, i.e. at least 29 held ticks) passes 30 and 8.0F;
        // otherwise 22 and 4.0F.
        EvilKitchenSkill.destroyBlocksLine(entity, charge >= 0.95D ? 30.0D : 22.0D, charge >= 0.95D ? 8.0F : 4.0F);
        spawnStrongParticles(entity, 30.0D);
        entity.swing(InteractionHand.MAIN_HAND);

        if (!instance.isMastered(entity)) {
            instance.setCoolDown(3, MODE_STRONG_STAB);
        }

        if (!landed) {
            consumeMiss(instance);
        }
    }

    /**
     * Multipliers apply in order: repetition, REGRESSOR holder, armor or full stacks, glow,
     * shattering, then the flat heavy bonus and resistanceScale. Example: base 28 at 20 stacks
     * gives 28*1.3=36.4, then *1.10 is 40.04.
     */
    protected float applyStabDamage(
            ManasSkillInstance instance,
            LivingEntity user,
            LivingEntity target,
            double baseDamage,
            double resistanceScale,
            boolean ignoreArmor,
            boolean shatterResistance,
            double armorPierce,
            double suspicionMultiplier,
            boolean heavy
    ) {
        // Dead, null or self targets return 0, and the caller then treats them as not hit.
        if (target == null || !target.isAlive() || target == user) {
            return 0.0F;
        }

        // Each stack adds 1.5%, up to 30% at 20 stacks.
        int repetition = Math.min(20, instance.getOrCreateTag().getInt(TAG_REPETITION));
        double damage = baseDamage * (1.0D + (repetition * 0.015D));

        if (SkillAPI.getSkillsFrom(target).getSkill(ModSkills.REGRESSOR.get()).isPresent()) {
            damage *= 2.0D;
        }

        // The 10% applies once even when both conditions hold.
        if (ignoreArmor || repetition >= 20) {
            damage *= 1.10D;
        }

        long gameTime = user.level().getGameTime();
        boolean suspicion = hasSuspicion(user, target, gameTime);
        if (suspicion) {
            damage *= suspicionMultiplier;
        }

        if (shatterResistance && repetition >= 20) {
            damage *= 1.15D;
        }

        if (heavy) {
            // Strong stab adds 4% of the target's max health: 200 max health adds 8.
            damage += Math.max(0.0D, target.getMaxHealth() * 0.04D);
        }

        // Every hit asks for at least 1 damage.
        float desiredDamage = (float) Math.max(1.0D, damage * resistanceScale);
        // Clearing invulnerability frames lets rapid or repeated stabs land even if the target was
        // just hurt.
        target.invulnerableTime = 0;
        float before = target.getHealth();
        target.hurt(user.damageSources().magic(), desiredDamage);
        float after = target.getHealth();
        float dealt = Math.max(0.0F, before - after);

        // When hurt changed nothing but the target lives, health is forced down to before minus
        // desired but not below 1, so this path never kills; the requested amount is reported as
        // dealt.
        if (dealt <= 0.0F && target.isAlive()) {
            target.setHealth(Math.max(1.0F, before - desiredDamage));
            dealt = desiredDamage;
        }

        // A glowing target uses up its glow and gives 5 stacks; any other hit gives 1. Stacks
        // build per target, so a normal stab hitting 4 entities adds up to 4.
        if (suspicion) {
            instance.getOrCreateTag().putInt(TAG_GLOW_HITS, instance.getOrCreateTag().getInt(TAG_GLOW_HITS) + 1);
            consumeSuspicion(user, target);
            addRepetition(instance, user, 5);
        } else {
            addRepetition(instance, user, 1);
        }

        // Checked after either damage path, so a kill from hurt is recorded here.
        if (!target.isAlive() || target.getHealth() <= 0.0F) {
            registerKill(instance, target);
        }

        return dealt;
    }

    /**
     * Called once per target that took damage. The suspicion hit is recorded after applyStabDamage
     * already checked the glow, so the hit that arms a glow does not benefit from it.
     */
    protected void registerSuccessfulStab(ManasSkillInstance instance, LivingEntity user, LivingEntity target, boolean weak, boolean normal, float damage, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_LAST_STAB_TICK, user.level().getGameTime());
        tag.putInt(TAG_TOTAL_HITS, tag.getInt(TAG_TOTAL_HITS) + 1);

        if (weak) {
            tag.putInt(TAG_WEAK_HITS, tag.getInt(TAG_WEAK_HITS) + 1);
        }

        if (normal) {
            tag.putInt(TAG_NORMAL_HITS, tag.getInt(TAG_NORMAL_HITS) + 1);
        }

        // One mastery point per target hit, not per activation.
        instance.addMasteryPoint(user);
        instance.markDirty();
        recordSuspicionHit(user, target);
    }

    protected void consumeMiss(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Removes 5 stacks but never goes below 0: 3 becomes 0.
        int reduced = Math.max(0, tag.getInt(TAG_REPETITION) - 5);
        tag.putInt(TAG_REPETITION, reduced);
        instance.markDirty();
    }

    protected void addRepetition(ManasSkillInstance instance, LivingEntity entity, int amount) {
        CompoundTag tag = instance.getOrCreateTag();
        int current = tag.getInt(TAG_REPETITION);
        // Each call adds at least 1, capped at 20: 18 plus 5 gives 20 and counts a max-stack event
        // because the old value was below 20.
        int updated = Math.min(20, current + Math.max(1, amount));
        tag.putInt(TAG_REPETITION, updated);
        tag.putLong(TAG_LAST_STAB_TICK, entity.level().getGameTime());

        if (updated >= 20 && current < 20) {
            tag.putInt(TAG_MAX_STACKS_REACHED, tag.getInt(TAG_MAX_STACKS_REACHED) + 1);
        }

        instance.markDirty();
    }

    protected boolean canUseWeaponMode(LivingEntity entity, ManasSkillInstance instance) {
        // Mastery lifts the sword requirement for all modes.
        if (instance.isMastered(entity)) {
            return true;
        }

        ItemStack stack = entity.getMainHandItem();
        if (stack.getItem() instanceof SwordItem) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long gameTick = entity.level().getGameTime();
        // Throttles the warning to one message per more than 2 ticks when the key is held or
        // spammed.
        if (gameTick - tag.getLong("JeremisStabMissingSwordMessageTick") > 2L) {
            send(entity, "A sword is required for this Stab mode until the skill is mastered.", ChatFormatting.RED);
            tag.putLong("JeremisStabMissingSwordMessageTick", gameTick);
            instance.markDirty();
        }

        return false;
    }

    protected static double weaponDamage(LivingEntity entity) {
        // Floor of 6: a bare hand with attack 1 still counts as 6.
        return Math.max(6.0D, entity.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    protected static boolean drainAura(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // The 0.001 tolerance lets a balance a hair below the cost still pay; the result is kept
        // at 0 or above.
        if (existence.getAura() + 0.001D < amount) {
            return false;
        }

        existence.setAura(Math.max(0.0D, existence.getAura() - amount));
        existence.markDirty();
        return true;
    }

    protected static void interruptUse(LivingEntity target) {
        target.stopUsingItem();
    }

    protected static void registerKill(ManasSkillInstance instance, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_KILLS, tag.getInt(TAG_KILLS) + 1);

        double ep = TensuraStorages.getExistenceFrom(target).getEP();
        // Counts as a boss finisher when max health is at least 100 or EP at least 500000.
        if (target.getMaxHealth() >= 100.0F || ep >= 500000.0D) {
            tag.putInt(TAG_BOSS_FINISHERS, tag.getInt(TAG_BOSS_FINISHERS) + 1);
        }

        instance.markDirty();
    }

    /**
     * A coarse box (the user's box stretched along the look vector and padded by radius+1) limits
     * the world query, then each entity's box center is projected onto the eye ray. It must lie
     * between 0 and maxRange ahead and within radius plus 0.6 of its width from the ray; a
     * 0.6-wide mob gets radius+0.36.
     */
    protected static List<LivingEntity> selectTargetsOnLine(LivingEntity user, double maxRange, double radius, int maxTargets) {
        Vec3 origin = user.getEyePosition();
        Vec3 direction = user.getLookAngle().normalize();

        AABB area = user.getBoundingBox().expandTowards(direction.scale(maxRange)).inflate(radius + 1.0D);
        List<LivingEntity> found = new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class, area, entity -> {
            if (entity == user || !entity.isAlive()) {
                return false;
            }

            Vec3 center = entity.getBoundingBox().getCenter();
            double projection = center.subtract(origin).dot(direction);
            if (projection < 0.0D || projection > maxRange) {
                return false;
            }

            Vec3 closest = origin.add(direction.scale(projection));
            return center.distanceTo(closest) <= (radius + (entity.getBbWidth() * 0.6D));
        }));

        // Sorted by squared distance between feet positions, so the nearest entities are kept when
        // a cap applies.
        found.sort(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(user.position())));
        if (maxTargets == Integer.MAX_VALUE || found.size() <= maxTargets) {
            return found;
        }

        // Copies the sublist so callers get an independent list.
        return new ArrayList<>(found.subList(0, maxTargets));
    }

    protected static void spawnLineParticles(LivingEntity entity, double range, boolean soul) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 origin = entity.getEyePosition();
        Vec3 direction = entity.getLookAngle().normalize();
        // One particle burst every 0.5 blocks: 10 points for 4.5 blocks, 21 for 10.
        for (double distance = 0.0D; distance <= range; distance += 0.5D) {
            Vec3 point = origin.add(direction.scale(distance));
            level.sendParticles(soul ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.CRIT, point.x, point.y, point.z, 2, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    protected static void spawnStrongParticles(LivingEntity entity, double range) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 origin = entity.getEyePosition();
        Vec3 direction = entity.getLookAngle().normalize();
        // Step 0.45 over 30 blocks gives 67 points, from 0 to 29.7.
        for (double distance = 0.0D; distance <= range; distance += 0.45D) {
            Vec3 point = origin.add(direction.scale(distance));
            level.sendParticles(ParticleTypes.ASH, point.x, point.y, point.z, 3, 0.05D, 0.05D, 0.05D, 0.0D);
            level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 4, 0.08D, 0.08D, 0.08D, 0.0D);
        }
    }

    protected static void recordSuspicionHit(LivingEntity user, LivingEntity target) {
        long now = user.level().getGameTime();
        Map<UUID, SuspicionState> userMap = SUSPICION.computeIfAbsent(user.getUUID(), ignored -> new LinkedHashMap<>());
        SuspicionState state = userMap.computeIfAbsent(target.getUUID(), ignored -> new SuspicionState());

        // During the cooldown window hits are not counted; only the touch time is refreshed, which
        // keeps the entry alive.
        if (now <= state.glowCooldownUntil) {
            state.lastTouched = now;
            return;
        }

        state.hits++;
        // The third counted hit resets the count, opens a 100-tick glow and blocks counting for
        // 300 ticks: hits at 10, 20 and 30 glow until 130 and count again only after 330.
        if (state.hits >= 3) {
            state.hits = 0;
            state.glowUntil = now + 100L;
            state.glowCooldownUntil = now + 300L;
            if (target.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + 1.0D, target.getZ(), 12, 0.35D, 0.45D, 0.35D, 0.05D);
            }
        }

        state.lastTouched = now;
    }

    protected static boolean hasSuspicion(LivingEntity user, LivingEntity target, long now) {
        Map<UUID, SuspicionState> userMap = SUSPICION.get(user.getUUID());
        if (userMap == null) {
            return false;
        }

        SuspicionState state = userMap.get(target.getUUID());
        // Strictly greater, so the glow ends on its expiry tick.
        return state != null && state.glowUntil > now;
    }

    protected static void consumeSuspicion(LivingEntity user, LivingEntity target) {
        Map<UUID, SuspicionState> userMap = SUSPICION.get(user.getUUID());
        if (userMap == null) {
            return;
        }

        SuspicionState state = userMap.get(target.getUUID());
        if (state != null) {
            // Only the glow is cleared; the cooldown remains, so one arming gives one boosted hit.
            state.glowUntil = 0L;
        }
    }

    protected static void cleanupSuspicion(long now) {
        List<UUID> emptyUsers = new ArrayList<>();
        for (Map.Entry<UUID, Map<UUID, SuspicionState>> entry : SUSPICION.entrySet()) {
            // An entry is dropped only when untouched for more than 600 ticks and its glow has
            // ended.
            entry.getValue().entrySet().removeIf(state -> now - state.getValue().lastTouched > 600L && state.getValue().glowUntil <= now);
            if (entry.getValue().isEmpty()) {
                emptyUsers.add(entry.getKey());
            }
        }

        // Empty users are removed after the loop so the outer map is not changed while it is being
        // iterated.
        for (UUID userId : emptyUsers) {
            SUSPICION.remove(userId);
        }
    }

    /**
     * Removes only the map where the entity is the user; its entries as a target under other users
     * stay until pruned.
     */
    public static void clearRuntimeTracking(UUID entityId) {
        if (entityId != null) {
            SUSPICION.remove(entityId);
        }
    }

    public static int getWeakUses(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_WEAK_USES);
    }

    public static int getWeakHits(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_WEAK_HITS);
    }

    public static int getNormalHits(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_NORMAL_HITS);
    }

    public static int getKills(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_KILLS);
    }

    public static int getGlowHits(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_GLOW_HITS);
    }

    public static int getTwentyStacksReached(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_MAX_STACKS_REACHED);
    }

    public static int getBossFinisherCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_BOSS_FINISHERS);
    }

    protected static void send(LivingEntity entity, String message, ChatFormatting color) {
        // Messages reach only server players; other entities are skipped.
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(message).withStyle(color));
        }
    }

    protected static void action(ServerPlayer player, String message, ChatFormatting color) {
        // true places the text in the action bar instead of chat.
        player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }

    /**
     * Mutable per-target record in the static map: a hit count toward the next glow, glow and
     * cooldown end ticks, and the last tick it was touched, which cleanupSuspicion uses for
     * pruning.
     */
    protected static final class SuspicionState {
        int hits;
        long glowUntil;
        long glowCooldownUntil;
        long lastTouched;
    }
}
