// Stand-in for Tensura's TensuraEnchantmentHelper, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public final class TensuraEnchantmentHelper {
    private TensuraEnchantmentHelper() {
    }

    /** The level's enchantment under this key, or null when no data pack defines it. */
    public static Holder<Enchantment> getEnchantment(Level level, ResourceKey<Enchantment> key) {
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolder(key).orElse(null);
    }

    public static int getEnchantmentLevel(Level level, ResourceKey<Enchantment> key, ItemStack stack) {
        Holder<Enchantment> enchantment = getEnchantment(level, key);
        return enchantment == null ? 0 : stack.getEnchantmentLevel(enchantment);
    }
}
