// Stand-in for Minecraft's Goal, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.goal;

/** A mob goal; held by a GoalSelector, not run by this host. */
public abstract class Goal {
    public boolean canUse() {
        return false;
    }
}
