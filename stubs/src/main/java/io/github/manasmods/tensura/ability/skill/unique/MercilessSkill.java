// Stand-in for Tensura's MercilessSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** Merciless: while held, tears at the souls of nearby foes that are afraid or below half health. */
public class MercilessSkill extends Skill {
    private static final double RANGE = 16.0;

    public MercilessSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 100;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || heldTicks % 20 != 0) return true;
        AABB area = entity.getBoundingBox().inflate(RANGE);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area, other -> other != entity && other.isAlive())) {
            if (target.hasEffect(TensuraMobEffects.FEAR) || target.getHealth() <= target.getMaxHealth() * 0.5F) {
                target.hurt(TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.SOUL_SCATTER, entity), target.getMaxHealth() * 0.25F);
                instance.addMasteryPoint(entity);
            }
        }
        return true;
    }
}
