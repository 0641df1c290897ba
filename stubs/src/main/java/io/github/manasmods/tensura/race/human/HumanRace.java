// Stand-in for Tensura's HumanRace, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.race.human;

import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;

/** Tensura's Human: modest Magicules and Aura. */
public class HumanRace extends DefaultRace {
    private static final RaceConfig.Default CONFIG = new RaceConfig.Default() {
        @Override public double getMinAura() { return 1000.0; }
        @Override public double getMaxAura() { return 2000.0; }
        @Override public double getMinMagicule() { return 100.0; }
        @Override public double getMaxMagicule() { return 300.0; }
    };

    public HumanRace() {
        super(Difficulty.EASY);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return CONFIG;
    }
}
