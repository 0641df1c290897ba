/*
 * Routes presses to AvatarManager by the selected mode, and sneaking overrides every mode to
 * dismiss. Only a server player can act, and a press right after a mode switch is ignored through
 * NewSkillSupport.justSwitched. Each AvatarManager call reports whether it acted, and only then
 * does the skill gain a mastery point and mark itself dirty.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.avatar.AvatarManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Avatar: Create Avatar, Designate Consciousness, Order and (at mastery) Harem; sneak-use on a loyal Avatar
 * dismisses it. The bodies, sealed skills and rules live in AvatarManager.
 */
public final class AvatarSkill extends Skill {
    /**
     * Mode indices tested in onPressed and mapped in getModeId. Any value outside 1–3 gets Create
     * Avatar's id.
     */
    public static final int MODE_CREATE = 0;
    public static final int MODE_DESIGNATE = 1;
    public static final int MODE_ORDER = 2;
    public static final int MODE_HAREM = 3;

    public AvatarSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/avatar.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 200_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 500;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, 4);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DESIGNATE -> "avatar.designate_consciousness";
            case MODE_ORDER -> "avatar.order";
            case MODE_HAREM -> "avatar.harem";
            default -> "avatar.create_avatar";
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        boolean acted;
        // Sneak is checked before the mode, so dismissal works from any selected mode and skips
        // the Create cooldown.
        if (player.isShiftKeyDown()) {
            acted = AvatarManager.dismiss(player);
        } else if (mode == MODE_CREATE) {
            // Only Create has a cooldown. It is set to 60 on its own mode slot only when an avatar
            // is actually made, so a failed attempt costs nothing.
            if (instance.onCoolDown(mode)) return;
            acted = AvatarManager.createAvatar(player);
            if (acted) instance.setCoolDown(60, mode);
        } else if (mode == MODE_DESIGNATE) {
            acted = AvatarManager.designateConsciousness(player);
        } else if (mode == MODE_ORDER) {
            acted = AvatarManager.order(player);
        } else if (!instance.isMastered(player)) {
            NewSkillSupport.send(player, "Harem awakens when Avatar is mastered.", ChatFormatting.RED);
            return;
        } else {
            acted = AvatarManager.harem(player);
        }
        if (acted) {
            instance.addMasteryPoint(player);
            instance.markDirty();
        }
    }
}
