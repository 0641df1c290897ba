/*
 * Ultimate skill that hands Dawn of Creation's authority to DawnOfCreationManager. Learning it on
 * a server player sets the authorized flag, forgetting it clears the flag, and pressing it opens
 * the world creator. It is free to acquire and use, cannot be toggled and reports a single mode
 * id.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Dawn of Creation: a God-class authority; owning it authorizes DawnOfCreationManager, pressing it opens the creator. */
public final class DawnOfCreationSkill extends Skill {
    public DawnOfCreationSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/dawn_of_creation.png");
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
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "dawn_of_creation.world_creator";
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The flag is set after super's learn logic runs; a non-player entity can hold the skill
        // without gaining authority.
        if (entity instanceof ServerPlayer player) DawnOfCreationManager.setAuthorized(player, true);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Authority is withdrawn before super's forget logic runs, which also discards any pending
        // Descend code.
        if (entity instanceof ServerPlayer player) DawnOfCreationManager.setAuthorized(player, false);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The manager rechecks activity, so pressing this as a relinquished player opens nothing.
        if (entity instanceof ServerPlayer player) DawnOfCreationManager.openWorldCreator(player);
    }
}
