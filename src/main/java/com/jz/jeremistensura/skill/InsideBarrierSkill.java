/*
 * Runs a free intrinsic skill with three modes, where each press passes the current mode number to
 * InsideBarrierManager.activate and earns a mastery point when activation succeeds. Forgetting the
 * skill has InsideBarrierManager dispel every barrier for that player before the base forget logic
 * runs.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class InsideBarrierSkill extends Skill {
    public static final int MODE_TEN_BLOCKS = 0;
    public static final int MODE_TWENTY_FIVE_BLOCKS = 1;
    public static final int MODE_ONE_HUNDRED_BLOCKS = 2;

    public InsideBarrierSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/intrinsic/inside_barrier.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Every mode costs nothing, so a press is never blocked by magicules.
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Not toggleable, so each press acts through onPressed on its own.
        return false;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps within 0..2: going back from 0 gives 2, and going forward from 2 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TEN_BLOCKS -> "inside_barrier.ten_blocks";
            case MODE_TWENTY_FIVE_BLOCKS -> "inside_barrier.twenty_five_blocks";
            case MODE_ONE_HUNDRED_BLOCKS -> "inside_barrier.one_hundred_blocks";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only server-side players can act, since activation needs a ServerPlayer.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide) return;
        // The raw mode number, 0, 1 or 2, is passed as given to the manager.
        if (InsideBarrierManager.activate(player, mode)) {
            instance.addMasteryPoint(player);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Non-player holders skip the dispel step, but every holder still reaches the base
            // forget logic.
            InsideBarrierManager.dispelAll(player);
        }
        super.onForgetSkill(instance, entity);
    }
}
