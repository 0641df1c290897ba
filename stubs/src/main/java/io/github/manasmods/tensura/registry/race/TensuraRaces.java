// Stand-in for Tensura's TensuraRaces, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.human.HumanRace;
import io.github.manasmods.tensura.race.template.DefaultRace;

import java.util.function.Supplier;

public final class TensuraRaces {
    public static final Supplier<HumanRace> HUMAN = RaceAPI.getRaceRegistry().tensura("human", new HumanRace());
    public static final Supplier<ManasRace> HUMAN_SAINT = RaceAPI.getRaceRegistry().tensura("human_saint", new DefaultRace(ManasRace.Difficulty.HARD));
    public static final Supplier<ManasRace> VAMPIRE_LORD = RaceAPI.getRaceRegistry().tensura("vampire_lord", new DefaultRace(ManasRace.Difficulty.HARD));
    public static final Supplier<ManasRace> TRUE_DRAGONEWT = RaceAPI.getRaceRegistry().tensura("true_dragonewt", new DefaultRace(ManasRace.Difficulty.HARD));

    private TensuraRaces() {
    }

    public static void init() {
    }
}
