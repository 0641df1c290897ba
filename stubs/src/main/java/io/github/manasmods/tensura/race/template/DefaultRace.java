// Stand-in for Tensura's DefaultRace, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.race.template;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A Tensura race built from a {@link RaceConfig.Default}: setting it rolls the maximum Magicules and Aura within
 * the race's ranges (never below the current maximum), fills the current pools and sets max health and spiritual health.
 */
public class DefaultRace extends ManasRace {
    private static final RaceConfig.Default DEFAULT_CONFIG = new RaceConfig.Default();

    public DefaultRace(Difficulty difficulty) {
        super(difficulty);
    }

    public RaceConfig.Default getDefaultConfig() {
        return DEFAULT_CONFIG;
    }

    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(getDefaultConfig().getMinAura(), getDefaultConfig().getMaxAura());
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(getDefaultConfig().getMinMagicule(), getDefaultConfig().getMaxMagicule());
    }

    public MutableComponent getRaceDescription() {
        return getName();
    }

    public ResourceLocation getRaceIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "icons/races/" + id.getPath());
    }

    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        return Map.of();
    }

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        super.onRaceSet(instance, entity);
        double magicule = roll(entity, getBaseMagiculeRange());
        double aura = roll(entity, getBaseAuraRange());
        if (magicule > entity.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue()) EnergyHelper.setMaxMagicule(entity, magicule);
        if (aura > entity.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue()) EnergyHelper.setMaxAura(entity, aura);
        setBase(entity.getAttribute(Attributes.MAX_HEALTH), getDefaultConfig().getMaxHealth());
        setBase(entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), getDefaultConfig().getMaxSpiritualHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.setSpiritualHealth(getDefaultConfig().getMaxSpiritualHealth());
        existence.setEP(EnergyHelper.getMaxEP(entity));
        existence.markDirty();
    }

    private static double roll(LivingEntity entity, Pair<Double, Double> range) {
        return range.getFirst() + (range.getSecond() - range.getFirst()) * entity.getRandom().nextDouble();
    }

    private static void setBase(AttributeInstance attribute, double value) {
        if (attribute != null && value > 0.0) attribute.setBaseValue(value);
    }
}
