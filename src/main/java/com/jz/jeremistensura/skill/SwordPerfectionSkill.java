/*
 * Sword Perfection is an extra skill that, while toggled on, strengthens the owner's direct melee
 * sword hits and adds an active "spirit sword" strike. Each server tick it keeps attack speed in
 * step through SwordRepetitionSkill.updateAttackSpeed, which adds or removes the shared
 * attack-speed modifier based on the toggle state and on SwordRepetitionSkill.isSword for the
 * main-hand item. onDamageEntity reshapes qualifying hits. onPressed traces a 32-block line to a
 * target and hurts it with a spiritual soul-scatter source. Acquiring and using the skill costs no
 * magicules.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class SwordPerfectionSkill extends Skill {
    /**
     * Index of the only mode, since getModes returns 1; onPressed ignores any other mode value.
     */
    public static final int MODE_SPIRIT_SWORD = 0;

    public SwordPerfectionSkill() {
        super(SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/extra/sword_perfection.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    /**
     * Mastery is capped at 500; SwordRepetitionSkill.recordSwordKill adds 1 per qualifying kill up
     * to this cap when Sword Repetition is not owned.
     */
    public int getMaxMastery() {
        return 500;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "sword_perfection.spirit_sword";
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The bonus applies only if a sword is already in hand; onTick corrects it later when the
        // held item changes.
        SwordRepetitionSkill.updateAttackSpeed(entity, SwordRepetitionSkill.isSword(entity.getMainHandItem()));
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        SwordRepetitionSkill.updateAttackSpeed(entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removing the modifier before forgetting keeps the attack-speed bonus from outliving the
        // skill.
        SwordRepetitionSkill.updateAttackSpeed(entity, false);
        super.onForgetSkill(instance, entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Attribute changes run on the server only.
        if (!entity.level().isClientSide()) {
            SwordRepetitionSkill.updateAttackSpeed(
                    entity,
                    instance.isToggled() && SwordRepetitionSkill.isSword(entity.getMainHandItem())
            );
        }
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only hits where the user is both the causing and the direct entity count, so projectiles
        // and indirect damage pass through unchanged; every path returns true and only amount is
        // altered.
        if (!instance.isToggled()
                || source.getEntity() != user
                || source.getDirectEntity() != user
                || !SwordRepetitionSkill.isSword(user.getMainHandItem())) {
            return true;
        }
        // Damage dealt by this skill itself is not boosted again
        if (source instanceof TensuraDamageSource tensuraSource
                && tensuraSource.tensura$getAbilityInstance() != null
                && tensuraSource.tensura$getAbilityInstance().getSkill() == this) {
            return true;
        }

        // Example: a hit of 6 with attack damage 7 becomes 6 * 3 + 7 * 1.5 = 28.5; attack damage
        // below 1 is floored, so 0.5 still adds 1.5.
        float swordDamage = (float) Math.max(1.0D, user.getAttributeValue(Attributes.ATTACK_DAMAGE));
        amount.set(amount.get() * 3.0F + swordDamage * 1.5F);
        // The bypass level is raised to at least 1 and never lowered if it is already higher.
        if (source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$getResistanceBypassLevel() < 1.0F) {
            tensuraSource.tensura$setResistanceBypassLevel(1.0F);
        }
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        if (user.level().isClientSide() || mode != MODE_SPIRIT_SWORD) {
            return;
        }
        if (!SwordRepetitionSkill.isSword(user.getMainHandItem())) {
            NewSkillSupport.send(user, "Spirit Sword requires a sword in your main hand.", ChatFormatting.RED);
            return;
        }

        // Particles are drawn along the full 32-block line whether or not a target is hit, so the
        // user always sees the swing.
        LivingEntity target = NewSkillSupport.target(user, 32.0D);
        NewSkillSupport.lineParticles(user, 32.0D, ParticleTypes.SWEEP_ATTACK);
        if (target == null || !user.hasLineOfSight(target)) {
            NewSkillSupport.send(user, "Spirit Sword found no target in its path.", ChatFormatting.GRAY);
            return;
        }

        // Example: attack damage 7 gives 14; attack damage 0.5 gives 1, which is floored to 2.
        float damage = (float) Math.max(2.0D, user.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.0D);
        DamageSource source = createSource(instance, user, TensuraDamageTypes.SOUL_SCATTER, MODE_SPIRIT_SWORD);
        if (source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setSpiritual();
            // As in onDamageEntity, the bypass level is only raised, never lowered.
            if (tensuraSource.tensura$getResistanceBypassLevel() < 1.0F) {
                tensuraSource.tensura$setResistanceBypassLevel(1.0F);
            }
        }
        target.hurt(source, damage);
    }
}
