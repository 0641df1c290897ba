/*
 * Implements a passive intrinsic skill whose onTick cleanses poison from the holder and heals them
 * slowly, while onDamageEntity poisons whatever the holder hits.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Stigma of the Divine Doctor: the holder's blows poison, while the holder is cleansed of poison and slowly healed. */
public final class ThousandSpiritsPoisonSkill extends Skill {
    public ThousandSpiritsPoisonSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/stigma/stigma_thousand_spirits_poison.png");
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
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Every 40 ticks (2 seconds) on the server, poison is removed and 1 health restored when
        // below max, about 0.5 health per second.
        if (entity.level().isClientSide() || entity.tickCount % 40 != 0) return;
        entity.removeEffect(MobEffects.POISON);
        if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // Applies only when the damage source's entity is the holder. Poison lasts 100 ticks;
        // amplifier 1 is Poison II and 2, once mastered, is Poison III. Each such hit adds a
        // mastery point.
        if (!user.level().isClientSide() && source.getEntity() == user) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, instance.isMastered(user) ? 2 : 1));
            instance.addMasteryPoint(user);
        }
        return true;
    }
}
