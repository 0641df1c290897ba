// Stand-in for Minecraft's LookControl, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns its mob's head and body toward a point at once. */
public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float maxYawChange, float maxPitchChange) {
        this.setLookAt(entity.getEyePosition());
    }

    public void setLookAt(Vec3 target) {
        Vec3 delta = target.subtract(this.mob.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0F;
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)));
        this.mob.setYHeadRot(yaw);
        this.mob.setYRot(yaw);
        this.mob.setXRot(pitch);
    }
}
