// Stand-in for Tensura's skill creation menu, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Lists the skills an {@link IAbilityCreator} may create; clicking one creates it. */
public class SkillCreatorMenu extends AbstractContainerMenu {
    public record Entry(String label, String detail) {
    }

    private final IAbilityCreator creator;
    private final ManasSkillInstance instance;
    private final int mode;
    private final List<ResourceLocation> choices;

    public SkillCreatorMenu(int containerId, IAbilityCreator creator, ManasSkillInstance instance, int mode, List<ResourceLocation> choices) {
        super(null, containerId);
        this.creator = creator;
        this.instance = instance;
        this.mode = mode;
        this.choices = List.copyOf(choices);
    }

    public List<Entry> entries() {
        return choices.stream().map(id -> {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            return new Entry(skill == null ? id.toString() : skill.getName().getString(), id.toString());
        }).toList();
    }

    /** Creates the chosen skill: learns it, then the creator's callbacks and cooldown. */
    @Override
    public boolean clickMenuButton(Player player, int index) {
        if (index < 0 || index >= choices.size()) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(choices.get(index));
        if (skill == null) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(skill).isPresent() && !creator.allowToCreateDuplicateAbility(instance, player, skill)) {
            player.sendSystemMessage(Component.literal("You already have " + skill.getName().getString() + ".").withStyle(ChatFormatting.RED));
            return true;
        }
        ManasSkillInstance created = skill.createDefaultInstance();
        int seconds = creator.getCreatedSkillTimer(instance, player);
        if (seconds > 0) created.setRemoveTime(seconds * 20);
        if (!storage.learnSkill(created, Component.literal("Skill creation"))) {
            player.sendSystemMessage(Component.literal("Could not create " + skill.getName().getString() + ".").withStyle(ChatFormatting.RED));
            return true;
        }
        player.closeContainer();
        player.sendSystemMessage(Component.literal("Created " + skill.getName().getString() + ".").withStyle(ChatFormatting.GREEN));
        instance.setCoolDown(creator.getCreationCooldown(instance, player), mode);
        creator.onCreateAbility(instance, player, created);
        creator.onGainingCreatingMastery(instance, player);
        storage.markDirty();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
