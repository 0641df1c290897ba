// Stand-in for Tensura's SpatialMotionSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Spatial Motion: mode 0 moves the user instantly 8 blocks along its look (Instant Transmission); mode 1 warps it to the
 * Overworld's spawn, across dimensions when it is elsewhere. Tensura's events may refuse either.
 */
public class SpatialMotionSkill extends Skill {
    public SpatialMotionSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == 1 ? "warp" : "spatial_motion";
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        ServerLevel destination = mode == 1 ? level.getServer().overworld() : level;
        BlockPos spawn = destination.getSharedSpawnPos();
        Changeable<Vec3> exit = Changeable.of(mode == 1 ? new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5)
                : entity.position().add(entity.getLookAngle().scale(8.0)));
        if (destination != level) {
            if (!TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.post(l -> l.travel(entity, entity, destination.dimension()))) return;
        } else if (!TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.post(l -> l.teleport(entity, entity, exit, true))) {
            return;
        }
        entity.teleportTo(destination, exit.get().x, exit.get().y, exit.get().z, Set.of(), entity.getYRot(), entity.getXRot());
        instance.addMasteryPoint(entity);
    }
}
