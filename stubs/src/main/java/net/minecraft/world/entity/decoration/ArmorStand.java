// Stand-in for Minecraft's ArmorStand, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
