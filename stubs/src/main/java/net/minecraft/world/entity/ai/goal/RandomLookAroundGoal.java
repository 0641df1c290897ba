// Stand-in for Minecraft's RandomLookAroundGoal, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal {
}
