// Stand-in for Minecraft's IronGolem, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.animal;

public class IronGolem {
}
