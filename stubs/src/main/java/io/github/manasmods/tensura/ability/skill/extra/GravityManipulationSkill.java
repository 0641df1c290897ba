// Stand-in for Tensura's GravityManipulationSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Gravity Manipulation: pulls the creatures within 8 blocks up to 3 blocks toward the user (Tensura's forced movement). */
public class GravityManipulationSkill extends Skill {
    public GravityManipulationSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(8.0),
                other -> other != entity && other.isAlive())) {
            Vec3 toward = entity.position().subtract(target.position());
            Changeable<Vec3> movement = Changeable.of(toward.normalize().scale(Math.min(3.0, Math.max(0.0, toward.length() - 1.0))));
            if (!TensuraEntityEvents.FORCE_MOVEMENT_EVENT.post(l -> l.move(target, entity, true, movement))) continue;
            target.setPos(target.position().add(movement.get()));
            target.hurtMarked = true;
        }
        instance.addMasteryPoint(entity);
    }
}
