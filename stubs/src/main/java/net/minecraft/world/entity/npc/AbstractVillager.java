// Stand-in for Minecraft's AbstractVillager, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.npc;

public class AbstractVillager {
}
