// Stand-in for Tensura's ObjectSelectionHelper, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ObjectSelectionHelper {
    /** How far from the look line (in blocks, per block of distance) a target may stand. */
    private static final double CONE = 0.15;

    private ObjectSelectionHelper() {
    }

    /** The nearest living entity within range along the entity's line of sight, or null. */
    public static LivingEntity getTargetingEntity(LivingEntity entity, double range, boolean includeAllies) {
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();
        AABB box = entity.getBoundingBox().inflate(range);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : entity.level().getEntitiesOfClass(LivingEntity.class, box, other -> other != entity && other.isAlive())) {
            if (!includeAllies && candidate.isAlliedTo(entity)) continue;
            Vec3 to = candidate.getBoundingBox().getCenter().subtract(eye);
            double along = to.dot(look);
            if (along <= 0 || along > range) continue;
            double off = to.subtract(look.scale(along)).length();
            if (off > Math.max(candidate.getBbWidth(), 0.5) + along * CONE) continue;
            if (along < bestDistance) {
                bestDistance = along;
                best = candidate;
            }
        }
        return best;
    }
}
