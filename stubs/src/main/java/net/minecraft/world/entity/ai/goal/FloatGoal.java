// Stand-in for Minecraft's FloatGoal, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal {
}
