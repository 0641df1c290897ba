// Stand-in for ManasCore's SkillAPI, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.skill.api;

public class SkillAPI {
}
