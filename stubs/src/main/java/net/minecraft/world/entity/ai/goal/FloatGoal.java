// Stand-in for Minecraft's FloatGoal, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    public FloatGoal(Mob mob) {
    }
}
