// Stand-in for ManasCore's Skills, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.skill.api;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The skills one entity has learned. */
public interface Skills {
    List<ManasSkillInstance> getLearnedSkills();

    Optional<ManasSkillInstance> getSkill(ResourceLocation id);

    Optional<ManasSkillInstance> getSkill(ManasSkill skill);

    boolean learnSkill(ManasSkill skill);

    boolean learnSkill(ManasSkillInstance instance);

    boolean learnSkill(ManasSkillInstance instance, Component reason);

    boolean forgetSkill(ResourceLocation id);

    boolean forgetSkill(ResourceLocation id, Component reason);

    boolean forgetSkill(ManasSkill skill);

    boolean forgetSkill(ManasSkill skill, Component reason);

    void updateSkill(ManasSkillInstance instance);

    void markDirty();
}
