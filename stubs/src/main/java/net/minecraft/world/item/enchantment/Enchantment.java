// Stand-in for Minecraft's Enchantment, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
}
