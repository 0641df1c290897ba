// Stand-in for ManasCore's Skills, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.skill.api;

public interface Skills {
}
