// Stand-in for Minecraft's Enemy, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
