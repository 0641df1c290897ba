// Stand-in for Tensura's ReincarnationConfig, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.config;

import java.util.ArrayList;
import java.util.List;

/** The races and skills offered at character creation and reincarnation. */
public class ReincarnationConfig {
    public Races races = new Races();
    public Skills skills = new Skills();

    public static class Races {
        public List<String> startingRaces = new ArrayList<>(List.of("tensura:human"));
        public List<String> randomRaces = new ArrayList<>(List.of("tensura:human"));
        public List<String> reincarnationRaces = new ArrayList<>(List.of("tensura:human"));
        public List<String> reincarnationRacesMastered = new ArrayList<>(List.of("tensura:human"));
    }

    public static class Skills {
        public List<String> startingSkills = new ArrayList<>();
    }
}
