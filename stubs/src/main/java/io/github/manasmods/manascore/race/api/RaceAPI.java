// Stand-in for ManasCore's RaceAPI, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.race.api;

public class RaceAPI {
}
