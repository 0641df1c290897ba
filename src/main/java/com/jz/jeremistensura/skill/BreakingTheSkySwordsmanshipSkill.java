/*
 * Runs a five-mode ultimate sword skill around a "discipline" counter kept in the skill instance's
 * tag. Sword hits dealt by the user raise the counter and scale that hit's damage by it. The
 * counter slowly decays on server ticks while no last-hurt mob is recorded. Mode 0 spends the
 * whole counter on a forward strike. Modes 1 to 3 cost aura and have their own cooldown slots, and
 * the mastered-only mode 4 hands the skill to a 7th-stage Transcendent player at negative mastery.
 * Sword-wielders also get a flat half chance to fully block hits that have a causing entity.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BreakingTheSkySwordsmanshipSkill extends Skill {
    /**
     * Tag key for the discipline counter. onDamageEntity raises it, onTick lowers it, and mode 0
     * reads it and then resets it to 0.
     */
    private static final String DISCIPLINE = "BreakingSkyDiscipline";

    public BreakingTheSkySwordsmanshipSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/breaking_the_sky_swordsmanship.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 0D; }
    @Override public int getMaxMastery() { return 2_000; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }

    @Override public int getModes(ManasSkillInstance instance) { return 5; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the result in 0..4 when cycling backwards, so 0 with reverse gives
        // floorMod(-1, 5) = 4, not -1.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 5);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "breaking_the_sky.breaking_the_sky";
            case 1 -> "breaking_the_sky.force";
            case 2 -> "breaking_the_sky.red_phoenix_shunpo";
            case 3 -> "breaking_the_sky.hundred_steps_godly_fists";
            case 4 -> "breaking_the_sky.pass_down_style";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server side only, and only on every 40th tick, or every 80th once mastered, so mastery
        // halves how fast discipline decays.
        if (entity.level().isClientSide() || entity.tickCount % (instance.isMastered(entity) ? 80 : 40) != 0) return;

        CompoundTag tag = instance.getOrCreateTag();
        // Decay is one point per qualifying tick and stops at 0. It happens only while
        // getLastHurtMob is null, so it pauses while a hurt target is recorded.
        if (tag.getInt(DISCIPLINE) > 0 && entity.getLastHurtMob() == null) {
            tag.putInt(DISCIPLINE, tag.getInt(DISCIPLINE) - 1);
            instance.markDirty();
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // The block only applies to a sword in the main hand and damage with a causing entity.
        // Returning false after zeroing the amount stops the hit, while true lets it through
        // unchanged.
        if (!(entity.getMainHandItem().getItem() instanceof net.minecraft.world.item.SwordItem) || source.getEntity() == null) return true;
        int discipline = instance.getOrCreateTag().getInt(DISCIPLINE);
        double chance = 0.50D;
        if (entity.getRandom().nextDouble() < chance) {
            amount.set(0.0F);
            return false;
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!(user.getMainHandItem().getItem() instanceof net.minecraft.world.item.SwordItem) || source.getEntity() != user) return true;
        // Each own sword hit adds 4, capped at 100, or at 150 when mastered. For example, 98
        // unmastered gives min(100, 102) = 100.
        int discipline = Math.min(instance.isMastered(user) ? 150 : 100, instance.getOrCreateTag().getInt(DISCIPLINE) + 4);
        instance.getOrCreateTag().putInt(DISCIPLINE, discipline);
        // The multiplier is 1.15 plus discipline/1000, so 0 gives x1.15, 100 gives x1.25 and a
        // mastered 150 gives x1.30.
        amount.set(amount.get() * (1.15F + (discipline / 1_000.0F)));
        instance.addMasteryPoint(user);
        instance.markDirty();
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        if (user.level().isClientSide()) return;
        int discipline = instance.getOrCreateTag().getInt(DISCIPLINE);
        if (mode == 0) {
            // consumeAura is checked last, so aura is only spent once discipline is at least 25
            // and slot 0 is off cooldown.
            if (discipline < 25 || instance.onCoolDown(0) || !NewSkillSupport.consumeAura(user, instance.isMastered(user) ? 2_550_000D : 3_000_000D)) return;
            // Damage grows linearly with discipline: 25 gives 0.25 × 120 = 30, and 150 gives 1.5 ×
            // 120 = 180.
            double power = discipline / 100.0D;
            for (LivingEntity target : NewSkillSupport.enemies(user, 40.0D)) {
                Vec3 to = target.position().subtract(user.position()).normalize();
                // A dot product of two unit vectors above 0.88 puts the target within about 28
                // degrees of the look direction.
                if (to.dot(user.getLookAngle()) > 0.88D) target.hurt(user.damageSources().magic(), (float) (120.0D * power));
            }
            // All discipline is spent on every cast, whether or not anything was in the cone.
            instance.getOrCreateTag().putInt(DISCIPLINE, 0);
            instance.setCoolDown(600, 0);
            NewSkillSupport.lineParticles(user, 40.0D, ParticleTypes.CLOUD);
        } else if (mode == 1) {
            if (instance.onCoolDown(1) || !NewSkillSupport.consumeAura(user, instance.isMastered(user) ? 850_000D : 1_000_000D)) return;
            for (LivingEntity target : NewSkillSupport.enemies(user, 10.0D)) {
                target.hurt(user.damageSources().magic(), 80.0F);
                // The direction passed is from the target toward the user, which in vanilla
                // knockback pushes the target away from the user.
                target.knockback(3.0D, user.getX() - target.getX(), user.getZ() - target.getZ());
            }
            instance.setCoolDown(120, 1);
        } else if (mode == 2) {
            if (instance.onCoolDown(2) || !NewSkillSupport.consumeAura(user, instance.isMastered(user) ? 425_000D : 500_000D)) return;
            // blinkEnd picks the end point up to 20 blocks along the look direction, and the user
            // is moved straight there.
            Vec3 end = NewSkillSupport.blinkEnd(user, user.getLookAngle().normalize(), 20.0D);
            user.teleportTo(end.x, end.y, end.z);
            instance.setCoolDown(30, 2);
        } else if (mode == 3) {
            if (instance.onCoolDown(3) || !NewSkillSupport.consumeAura(user, instance.isMastered(user) ? 637_500D : 750_000D)) return;
            LivingEntity target = NewSkillSupport.target(user, 15.0D);
            // A missing target still uses up aura, cooldown and the mastery point below.
            if (target != null) target.hurt(user.damageSources().magic(), 100.0F);
            instance.setCoolDown(60, 3);
        } else {
            // Mode 4 costs no aura but needs the skill mastered and slot 4 off cooldown.
            if (!instance.isMastered(user) || instance.onCoolDown(4)) return;
            LivingEntity target = NewSkillSupport.target(user, 6.0D);
            if (!(target instanceof ServerPlayer student)) {
                NewSkillSupport.send(user, "Look at a player to accept as a disciple.", ChatFormatting.RED);
                return;
            }
            if (TranscendenceManager.highestStage(student) < 7) {
                NewSkillSupport.send(user, "Only a 7th-stage Transcendent can inherit Breaking the Sky.", ChatFormatting.RED);
                NewSkillSupport.send(student, "Breaking the Sky remains sealed until 7th-stage Transcendence.", ChatFormatting.RED);
                return;
            }
            // When learnSkill returns false, no mastery is set, no cooldown starts and no message
            // is sent, but the mastery point below is still added.
            if (SkillAPI.getSkillsFrom(student).learnSkill(ModSkills.BREAKING_THE_SKY_SWORDSMANSHIP.get())) {
                SkillAPI.getSkillsFrom(student).getSkill(ModSkills.BREAKING_THE_SKY_SWORDSMANSHIP.get()).ifPresent(learned -> {
                    // The student starts at -1000 mastery, so the skill must be trained upward
                    // from below zero.
                    learned.setMastery(-1_000.0D);
                    learned.markDirty();
                });
                SkillAPI.getSkillsFrom(student).markDirty();
                student.getPersistentData().putBoolean("BreakingSkyInitiate", true);
                instance.setCoolDown(1_200, 4);
                NewSkillSupport.send(user, "Taught Breaking the Sky to " + student.getName().getString() + ".", ChatFormatting.GOLD);
                NewSkillSupport.send(student, "You learned Breaking the Sky at -1000 mastery. Complete its sword trials to progress.", ChatFormatting.AQUA);
            }
        }
        // Every mode that passes its guards reaches this line, so each successful press grants one
        // mastery point.
        instance.addMasteryPoint(user);
        instance.markDirty();
    }
}
