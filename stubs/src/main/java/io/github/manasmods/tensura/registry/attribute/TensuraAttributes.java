// Stand-in for Tensura's TensuraAttributes, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/** Tensura's attributes; every living entity has them (at their defaults until changed). */
public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 0.0);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 0.0);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0);
    public static final Holder<Attribute> SPIRITUAL_HEALTH_REGENERATION = register("spiritual_health_regeneration", 1.0);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1.0);
    public static final Holder<Attribute> AURA_REGENERATION_MULTIPLIER = register("aura_regeneration_multiplier", 1.0);
    public static final Holder<Attribute> MAGIC_COST_MULTIPLIER = register("magic_cost_multiplier", 1.0);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0);
    public static final Holder<Attribute> ABILITY_LEARNING_GAIN = register("ability_learning_gain", 1.0);
    public static final Holder<Attribute> ANALYSIS_LEVEL = register("analysis_level", 0.0);
    public static final Holder<Attribute> ANALYSIS_DISTANCE = register("analysis_distance", 0.0);
    public static final Holder<Attribute> FLAME_RESISTANCE = register("flame_resistance", 0.0);
    public static final Holder<Attribute> PHYSICAL_BARRIER = register("physical_barrier", 0.0);

    private TensuraAttributes() {
    }

    public static void init() {
    }

    private static Holder<Attribute> register(String path, double defaultValue) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", path),
                new RangedAttribute("attribute.tensura." + path, defaultValue, 0.0, Double.MAX_VALUE));
    }
}
