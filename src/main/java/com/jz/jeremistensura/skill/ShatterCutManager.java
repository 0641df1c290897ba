/*
 * Raises a direct attacker's damage to a full resistance bypass when the weapon in their main hand
 * carries the "shatter_cut" enchantment, and adds that enchantment's id to two enchantment
 * blacklists in the unique-skill config. The damage hook changes only the event's damage source,
 * and only for a Tensura damage source; any other source is left as it is. The config step builds
 * new blacklist lists rather than editing the old ones.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ShatterCutManager {
    private ShatterCutManager() {}

    public static final ResourceKey<Enchantment> SHATTER_CUT = ResourceKey.create(Registries.ENCHANTMENT,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "shatter_cut"));

    public static void applyResistanceBypass(LivingIncomingDamageEvent event) {
        // Runs only on the server side, and damage of zero or less is skipped.
        if (event.getEntity().level().isClientSide() || event.getAmount() <= 0.0F) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        // The direct entity must be the attacker itself, so a hit delivered through another
        // entity, such as a projectile, does not count.
        if (event.getSource().getDirectEntity() != attacker) return;
        if (TensuraEnchantmentHelper.getEnchantmentLevel(attacker.level(), SHATTER_CUT, attacker.getMainHandItem()) <= 0) return;
        // This only raises the level: a source already at 1.0 or above is left unchanged.
        if (event.getSource() instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$getResistanceBypassLevel() < 1.0F) {
            tensuraSource.tensura$setResistanceBypassLevel(1.0F);
        }
    }

    public static void installCopyProtection() {
        UniqueSkillConfig config = ConfigRegistry.getConfig(UniqueSkillConfig.class);
        // With no registered config there is nothing to edit, so the method returns quietly.
        if (config == null) return;
        String id = SHATTER_CUT.location().toString();
        config.Researcher.enchantmentBlacklist = with(config.Researcher.enchantmentBlacklist, id);
        config.GodlyCraftsman.enchantmentBlacklist = with(config.GodlyCraftsman.enchantmentBlacklist, id);
    }

    /**
     * Returns a fresh list and treats null as empty; the id is added at most once, so running the
     * install twice still leaves one entry (for example ["a"] becomes ["a",
     * "jeremis_tensura:shatter_cut"]).
     */
    private static List<String> with(List<String> original, String id) {
        List<String> copy = original == null ? new ArrayList<>() : new ArrayList<>(original);
        if (!copy.contains(id)) copy.add(id);
        return copy;
    }
}
