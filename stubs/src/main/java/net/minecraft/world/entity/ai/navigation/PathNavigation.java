// Stand-in for Minecraft's PathNavigation, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Walks its mob in a straight line toward a point or an entity (there is no terrain to path around here). */
public class PathNavigation {
    private final Mob mob;
    private Vec3 destination;
    private Entity followed;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.destination = new Vec3(x, y, z);
        this.followed = null;
        this.speedModifier = speedModifier;
        // Always true here; Minecraft returns false when no path is found.
        return true;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        this.destination = null;
        this.followed = entity;
        this.speedModifier = speedModifier;
        return true;
    }

    public void stop() {
        this.destination = null;
        this.followed = null;
    }

    public boolean isDone() {
        return this.destination == null && this.followed == null;
    }

    public boolean isInProgress() {
        return !this.isDone();
    }

    public void tick() {
        if (this.followed != null && (this.followed.isRemoved() || this.followed.level() != this.mob.level())) this.stop();
        Vec3 goal = this.followed != null ? this.followed.position() : this.destination;
        if (goal == null) return;
        Vec3 delta = goal.subtract(this.mob.position());
        double distance = delta.length();
        double step = this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * this.speedModifier;
        if (distance <= Math.max(step, 0.5D)) {
            if (this.followed == null) this.mob.setPos(goal);
            this.destination = null;
            return;
        }
        // Sets the position directly; Minecraft feeds path nodes to the mob's move control.
        this.mob.setPos(this.mob.position().add(delta.scale(step / distance)));
    }
}
