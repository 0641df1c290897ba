// Stand-in for ManasCore's SkillStorage, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.skill.impl;

public class SkillStorage {
}
