/*
 * Extends StabSkill as an Ultimate that allows its weapon modes without any held-item check and
 * triples stab damage before the parent's damage calculation runs.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** The World After the Fall: Stab's three modes as an Ultimate, with triple damage and no sword requirement. */
public final class WorldAfterTheFallSkill extends StabSkill {
    private static final double DAMAGE_MULTIPLIER = 3.0D;

    public WorldAfterTheFallSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/world_after_the_fall.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 2_000;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WEAK_STAB -> "world_after_the_fall.weak_stab";
            case MODE_NORMAL_STAB -> "world_after_the_fall.normal_stab";
            default -> "world_after_the_fall.strong_stab";
        };
    }

    @Override
    protected boolean canUseWeaponMode(LivingEntity entity, ManasSkillInstance instance) {
        // Always true, so weapon modes need no held sword.
        return true;
    }

    @Override
    protected float applyStabDamage(ManasSkillInstance instance, LivingEntity user, LivingEntity target, double baseDamage,
                                    double resistanceScale, boolean ignoreArmor, boolean shatterResistance,
                                    double armorPierce, double suspicionMultiplier, boolean heavy) {
        // Only the base damage is tripled, before the parent applies resistance, armor and the
        // other multipliers; e.g. a base of 8 is passed on as 24.
        return super.applyStabDamage(instance, user, target, baseDamage * DAMAGE_MULTIPLIER, resistanceScale, ignoreArmor,
                shatterResistance, armorPierce, suspicionMultiplier, heavy);
    }
}
