/*
 * Registers seven status effects through one DeferredRegister. Six come from the register helper
 * as anonymous MobEffect subclasses with only a category and a colour. DOMAIN_BURNOUT also carries
 * an attribute modifier. The holders resolve lazily, so get() works only after init has attached
 * EFFECTS to the event bus and registration has run.
 */
package com.jz.jeremistensura.registry;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Status effects of the mod; most are markers whose behaviour lives in the managers that apply them. */
public final class ModEffects {
    private ModEffects() {
    }

    /**
     * Declared above the holder fields because static initializers run top to bottom. Below them,
     * EFFECTS would still be null when register is called.
     */
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "jeremis_tensura");

    public static final DeferredHolder<MobEffect, MobEffect> TIME_STOP_VISUAL =
            register("time_stop_visual", MobEffectCategory.NEUTRAL, 0x9A9A9A);
    public static final DeferredHolder<MobEffect, MobEffect> REGRESSION_RECOVERY =
            register("regression_recovery", MobEffectCategory.BENEFICIAL, 0x7FD4FF);
    public static final DeferredHolder<MobEffect, MobEffect> JUDICIAL_REGENERATION =
            register("judicial_regeneration", MobEffectCategory.BENEFICIAL, 0xF2D16B);
    public static final DeferredHolder<MobEffect, MobEffect> JUDICIAL_CONFISCATION =
            register("judicial_confiscation", MobEffectCategory.HARMFUL, 0x5B4A8A);
    public static final DeferredHolder<MobEffect, MobEffect> RECENTLY_RETRIED =
            register("recently_retried", MobEffectCategory.NEUTRAL, 0xB0B0C8);
    public static final DeferredHolder<MobEffect, MobEffect> DEATH_PENALTY =
            register("death_penalty", MobEffectCategory.HARMFUL, 0x6B0F0F);
    /**
     * ADD_MULTIPLIED_TOTAL with -0.5 multiplies the final magicule regeneration multiplier by 0.5,
     * so 2.0 becomes 1.0. Vanilla scales the amount by amplifier plus one, so at amplifier 1 it is
     * -1.0 and the multiplier drops to 0.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DOMAIN_BURNOUT =
            EFFECTS.register("domain_burnout", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x3A2A4F) { }
                    .addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "effect.domain_burnout"),
                            -0.5D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    private static DeferredHolder<MobEffect, MobEffect> register(String name, MobEffectCategory category, int color) {
        // The empty braces make an anonymous subclass, since MobEffect's constructor is protected.
        return EFFECTS.register(name, () -> new MobEffect(category, color) { });
    }

    public static void init(IEventBus eventBus) {
        EFFECTS.register(eventBus);
    }
}
