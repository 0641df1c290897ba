// Stand-in for Tensura's EnergyHelper, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * EP arithmetic: maximum EP is maximum Magicules plus maximum Aura (the MAX_MAGICULE and MAX_AURA attributes).
 * Changing a base value posts ATTRIBUTE_BASE_CHANGE_EVENT, which a listener may refuse.
 */
public final class EnergyHelper {
    /** Share of the victim's maximum EP that its killer gains. */
    private static final double EP_GAIN_SHARE = 0.1;

    private EnergyHelper() {
    }

    public static double getMaxMagicule(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        return attribute == null ? 0.0 : attribute.getValue();
    }

    public static double getMaxAura(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.MAX_AURA);
        return attribute == null ? 0.0 : attribute.getValue();
    }

    public static double getMaxEP(LivingEntity entity) {
        return getMaxMagicule(entity) + getMaxAura(entity);
    }

    public static double getBaseMaxEP(LivingEntity entity) {
        return base(entity, TensuraAttributes.MAX_MAGICULE) + base(entity, TensuraAttributes.MAX_AURA);
    }

    public static void setMaxMagicule(LivingEntity entity, double value) {
        setBase(entity, TensuraAttributes.MAX_MAGICULE, value);
    }

    public static void setMaxAura(LivingEntity entity, double value) {
        setBase(entity, TensuraAttributes.MAX_AURA, value);
    }

    /** Sets the base maximum EP, keeping the Magicule/Aura split (half each when both are zero). */
    public static void setBaseMaxEP(LivingEntity entity, double ep) {
        double magicule = base(entity, TensuraAttributes.MAX_MAGICULE);
        double total = getBaseMaxEP(entity);
        double share = total > 0 ? magicule / total : 0.5;
        setMaxMagicule(entity, Math.max(0.0, ep) * share);
        setMaxAura(entity, Math.max(0.0, ep) * (1.0 - share));
    }

    /** Raises the base maximum EP and records the gain in the entity's existence. */
    public static void increaseMaxEP(LivingEntity entity, double amount) {
        setBaseMaxEP(entity, getBaseMaxEP(entity) + amount);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(existence.getEP() + amount);
        existence.setGainedEP(existence.getGainedEP() + amount);
        existence.markDirty();
    }

    public static void multiplyMaxEP(LivingEntity entity, double factor) {
        setBaseMaxEP(entity, getBaseMaxEP(entity) * factor);
    }

    /** The EP a killer gains from a victim. */
    public static double getEPGain(LivingEntity victim, LivingEntity killer) {
        return getMaxEP(victim) * EP_GAIN_SHARE;
    }

    private static double base(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0 : instance.getBaseValue();
    }

    private static void setBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        double old = instance.getBaseValue();
        if (TensuraEntityEvents.ATTRIBUTE_BASE_CHANGE_EVENT.post(l -> l.change(entity, instance, old, value))) {
            instance.setBaseValue(value);
        }
    }
}
