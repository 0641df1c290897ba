/*
 * Gives an intrinsic, cost-free skill with a single mode whose only action is to open the Story
 * Archive menu for the player who presses it.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.StoryArchiveMenus;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Story Collection: opens the Story Archive. Granted by StoryManager with the first Story. */
public final class StoryCollectionSkill extends Skill {
    public StoryCollectionSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/intrinsic/story_collection.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // With one mode, getModeId never reads its mode argument and always returns the same id.
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "story_collection.story_archive";
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Opens only on the server side and only for a server player, starting on the page named
        // by the string passed to StoryArchiveMenus.open.
        if (!entity.level().isClientSide() && entity instanceof ServerPlayer player) {
            StoryArchiveMenus.open(player, "overview");
        }
    }
}
