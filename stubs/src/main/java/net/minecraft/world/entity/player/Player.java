// Stand-in for Minecraft's Player, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.player;

public class Player {
}
