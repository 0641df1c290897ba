// Stand-in for Tensura's IAbilityCreator, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.SkillCreatorMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

import net.minecraft.world.entity.player.Player;

/** A skill that creates other skills for its owner, picked in a menu. */
public interface IAbilityCreator {
    default void openSkillCreationMenu(ManasSkillInstance instance, ServerPlayer player, int mode, List<ResourceLocation> choices) {
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new SkillCreatorMenu(id, this, instance, mode, choices),
                Component.literal("Create a Skill")));
    }

    default int getCreationCooldown(ManasSkillInstance instance, Player player) {
        return 0;
    }

    default int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return -1;
    }

    default void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
    }

    default void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance created) {
    }

    default boolean allowToCreateDuplicateAbility(ManasSkillInstance instance, Player player, ManasSkill skill) {
        return false;
    }
}
