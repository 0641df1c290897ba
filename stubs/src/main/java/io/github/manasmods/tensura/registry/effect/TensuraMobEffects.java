// Stand-in for Tensura's TensuraMobEffects, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Tensura's effects, registered in the mob effect registry. */
public final class TensuraMobEffects {
    public static final Holder<MobEffect> FEAR = register("fear", MobEffectCategory.HARMFUL, 0x3B2A4D);
    public static final Holder<MobEffect> FRAGILITY = register("fragility", MobEffectCategory.HARMFUL, 0xB0B0B0);
    public static final Holder<MobEffect> INSANITY = register("insanity", MobEffectCategory.HARMFUL, 0x6A0DAD);
    public static final Holder<MobEffect> MAGICULE_POISON = register("magicule_poison", MobEffectCategory.HARMFUL, 0x4B0082);
    public static final Holder<MobEffect> MAGICULE_REGENERATION = register("magicule_regeneration", MobEffectCategory.BENEFICIAL, 0x7FDBFF);
    public static final Holder<MobEffect> PARALYSIS = register("paralysis", MobEffectCategory.HARMFUL, 0xE6D200);
    public static final Holder<MobEffect> SILENCE = register("silence", MobEffectCategory.HARMFUL, 0x202020);

    private TensuraMobEffects() {
    }

    public static void init() {
    }

    public static Holder<MobEffect> getReference(Holder<MobEffect> effect) {
        return effect;
    }

    private static Holder<MobEffect> register(String path, MobEffectCategory category, int color) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath("tensura", path),
                new MobEffect(category, color) {
                });
    }
}
