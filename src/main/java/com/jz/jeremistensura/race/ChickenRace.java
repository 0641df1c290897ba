/*
 * Defines a race with fixed small stats whose evolution graph is one step back to the Dokkaebi Egg
 * and nothing forward. Its stats come from a private Config. Config's aura and magicule bounds
 * hold the same numbers as getBaseAuraRange and getBaseMagiculeRange, so each pair appears in two
 * places. The name, description and icon path are fixed values.
 */
package com.jz.jeremistensura.race;

import java.util.List;

import com.jz.jeremistensura.registry.ModRaces;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Chicken: the Dokkaebi Egg's side evolution after eating exactly 32 raw chicken. A dead end with tiny stats;
 * its only previous evolution is the Dokkaebi Egg, which keeps it out of the Regressor race picker.
 */
public final class ChickenRace extends DefaultRace {
    /**
     * One Config instance shared by every ChickenRace and returned by getDefaultConfig.
     */
    private static final RaceConfig.Default CONFIG = new Config();

    public ChickenRace() {
        // EASY difficulty is handed to DefaultRace.
        super(ManasRace.Difficulty.EASY);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return CONFIG;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        // Aura 50 to 100, the same bounds as Config.getMinAura and getMaxAura; magicule below
        // likewise matches Config at 10 to 30.
        return Pair.of(50.0, 100.0);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(10.0, 30.0);
    }

    @Override
    public MutableComponent getName() {
        return Component.literal("Chicken");
    }

    @Override
    public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/chicken");
    }

    @Override
    public MutableComponent getRaceDescription() {
        return Component.literal("A Dokkaebi Egg that ate exactly 32 raw chicken. It can't evolve any further.");
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // An empty list, so no evolution leads onward from this race.
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // The Dokkaebi Egg is the only previous evolution, fetched from its ModRaces holder on
        // each call.
        return List.of(ModRaces.DOKKAEBI_EGG.get());
    }

    /**
     * Stat table: max health 4, which is two hearts, attack 0.5, movement 0.12, swim speed 0 and
     * no knockback resistance.
     */
    private static final class Config extends RaceConfig.Default {
        @Override public double getMinAura() { return 50.0; }
        @Override public double getMaxAura() { return 100.0; }
        @Override public double getMinMagicule() { return 10.0; }
        @Override public double getMaxMagicule() { return 30.0; }
        @Override public double getSize() { return -0.6; }
        @Override public double getMaxHealth() { return 4.0; }
        @Override public double getMaxSpiritualHealth() { return 10.0; }
        @Override public double getAttack() { return 0.5; }
        @Override public double getAttackSpeed() { return 4.0; }
        @Override public double getKnockbackResistance() { return 0.0; }
        @Override public double getMovementSpeed() { return 0.12; }
        @Override public double getSwimSpeed() { return 0.0; }
    }
}
