// Stand-in for Minecraft's Enchantment, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
