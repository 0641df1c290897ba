/*
 * Fires a flame blast along the caster's line of sight. One press on the server draws a line of
 * flame particles, starts the cooldown, and then looks for a target within 32 blocks. A hit sets
 * the target on fire, deals damage that grows with mastery, and earns a mastery point.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Red Fire Cannon: the Sealed Returner's fire blast along the line of sight; stronger with mastery. */
public final class RedFireCannonSkill extends Skill {
    /**
     * The same reach is used for the particle line and for the target search, so the visible beam
     * and the hit range always match.
     */
    private static final double RANGE = 32.0D;

    public RedFireCannonSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/extra/red_fire_cannon.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 5_000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 500;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "red_fire_cannon.blast";
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || instance.onCoolDown(0)) return;
        NewSkillSupport.lineParticles(entity, RANGE, ParticleTypes.FLAME);
        // The cooldown is set before the target lookup, so a miss still costs it. It is 5 once the
        // skill is mastered and 10 before that.
        instance.setCoolDown(instance.isMastered(entity) ? 5 : 10, 0);
        LivingEntity target = NewSkillSupport.target(entity, RANGE);
        if (target == null) {
            NewSkillSupport.send(entity, "The cannon's fire finds nothing.", ChatFormatting.GRAY);
            return;
        }
        // Damage grows linearly from 30 at zero mastery to 100 at 500 mastery. For example, at 250
        // mastery it is 30 + 70 × 250 / 500 = 65.
        float damage = (float) (30.0D + 70.0D * instance.getMastery() / getMaxMastery());
        target.hurt(entity.damageSources().mobAttack(entity), damage);
        target.igniteForSeconds(8.0F);
        // Mastery is earned only when the blast hits something; the early return above skips it.
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }
}
