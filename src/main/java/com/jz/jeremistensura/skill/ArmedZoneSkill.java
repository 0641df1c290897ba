/*
 * Deploys a zone that stays where it was placed, then applies its effects from the tick hook. A
 * press writes an expiry game time and the user's coordinates into the skill instance's tag. Each
 * tick reads them back, and while the expiry is still ahead, once every 20 game ticks it draws
 * particles and buffs or harms living entities within RADIUS of the stored centre. The zone does
 * not follow the user, and a new press overwrites the old centre and expiry.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stigma of the Defense Master: deploys an armed zone (8 blocks, 20 s, 30 at mastery) at the user's position. Inside,
 * the user and allies are shielded; every second hostile beings inside are struck and slowed.
 */
public final class ArmedZoneSkill extends Skill {
    /**
     * Absolute game time at which the zone ends. A missing key reads as 0, so a fresh instance has
     * no active zone.
     */
    private static final String TAG_UNTIL = "ArmedZoneUntil";
    private static final double RADIUS = 8.0D;

    public ArmedZoneSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/stigma/stigma_armed_zone.png");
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
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "stigma_armed_zone.deploy";
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || instance.onCoolDown(0)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // 400 ticks is 20 s and 600 is 30 s at mastery, counted from the current game time.
        tag.putLong(TAG_UNTIL, entity.level().getGameTime() + (instance.isMastered(entity) ? 600L : 400L));
        tag.putDouble("ArmedZoneX", entity.getX());
        tag.putDouble("ArmedZoneY", entity.getY());
        tag.putDouble("ArmedZoneZ", entity.getZ());
        instance.setCoolDown(90, 0);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        NewSkillSupport.send(entity, "Armed Zone deployed.", ChatFormatting.GOLD);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!(entity.level() instanceof ServerLevel level) || tag.getLong(TAG_UNTIL) <= level.getGameTime()
                || level.getGameTime() % 20L != 0L) return;
        Vec3 center = new Vec3(tag.getDouble("ArmedZoneX"), tag.getDouble("ArmedZoneY"), tag.getDouble("ArmedZoneZ"));
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, center.x, center.y + 0.2D, center.z, 30, RADIUS / 2, 0.1D, RADIUS / 2, 0.0D);
        // The box query is a cube of side 2×RADIUS around the centre, and the filter trims it to a
        // sphere. A mob at the corner offset (8, 8, 8) is about 13.9 blocks away and is left out.
        for (LivingEntity inside : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(RADIUS),
                living -> living.isAlive() && living.position().distanceTo(center) <= RADIUS)) {
            // The user and its allies get Resistance II for 40 ticks. That outlasts the 20-tick
            // interval, so the buff stays on between pulses.
            if (inside == entity || inside.isAlliedTo(entity)) {
                inside.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 1, false, false, true));
            } else {
                inside.hurt(createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, 0), 4.0F);
                inside.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
            }
        }
    }
}
