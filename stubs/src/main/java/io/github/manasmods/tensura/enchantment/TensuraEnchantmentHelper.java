// Stand-in for Tensura's TensuraEnchantmentHelper, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.enchantment;

public class TensuraEnchantmentHelper {
}
