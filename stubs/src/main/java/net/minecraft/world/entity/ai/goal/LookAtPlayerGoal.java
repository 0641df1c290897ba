// Stand-in for Minecraft's LookAtPlayerGoal, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal {
}
