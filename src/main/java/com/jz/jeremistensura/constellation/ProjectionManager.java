/*
 * Runs two sponsor powers. A projection moves the sponsor beside an incarnation for a limited time
 * with its max health, attack damage and armor scaled to 20, 40 or 75 percent by Constellation
 * grade. A manifestation spends Probability to fully heal an incarnation and set a death-guard
 * flag on it. A projection's state lives under one key in the sponsor's ConstellationData. The
 * ACTIVATE_SKILL listener registered by init reads it to restrict Ultimates, and tick,
 * returnSafely and interceptDeath end it. Ending a projection undoes the scaling, starts a
 * cooldown and restores the saved position and game mode through ObservationManager.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.skill.NewSkillSupport;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A sponsor's temporary vessel beside an incarnation (20/40/75% of its stats by grade, Ultimates limited by
 * grade), and a manifestation that shields an incarnation with a one-time death guard.
 */
public final class ProjectionManager {
    private static final String PD_PROJECTION = "JeremisConstellationProjection";
    private static final String PD_COOLDOWN = "JeremisConstellationProjectionCooldown";
    /**
     * 6,000 ticks is 5 minutes at 20 ticks per second; the cooldown is the same length.
     */
    private static final long DURATION = 6_000L;
    private static final long COOLDOWN = 6_000L;
    /**
     * The attributes scaled down while projecting and reset on return.
     */
    private static final List<Holder<Attribute>> SCALED = List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ARMOR);

    private ProjectionManager() {
    }

    public static void init() {
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> {
            // Only server players who are currently projecting are checked; everything else
            // passes.
            if (!(entity instanceof ServerPlayer player) || selected == null || selected.isEmpty() || !isActive(player)) {
                return EventResult.pass();
            }
            ManasSkillInstance instance = selected.get();
            CompoundTag state = ConstellationData.data(player).getCompound(PD_PROJECTION);
            // An activation passes if it is not an Ultimate, if the grade is 3, or if it is the
            // one Ultimate stored at start. At grade 1 no Ultimate is stored, so every Ultimate is
            // refused.
            if (!RegressorCommand.isUltimateAbility(instance.getSkillId()) || state.getInt("Grade") >= 3
                    || instance.getSkillId().toString().equals(state.getString("Ultimate"))) {
                return EventResult.pass();
            }
            player.displayClientMessage(Component.literal("This projection cannot carry that Ultimate.")
                    .withStyle(ChatFormatting.RED), true);
            return EventResult.interruptFalse();
        });
    }

    public static void start(ServerPlayer sponsor, ServerPlayer target) {
        // The grade is capped at 3 so the share below has only three cases; grade 0 or less is
        // refused further down.
        int grade = Math.min(3, RegressorCommand.constellationGrade(sponsor));
        long now = sponsor.level().getGameTime();
        long ready = ConstellationData.data(sponsor).getLong(PD_COOLDOWN);
        if (!RegressorCommand.isSponsorOf(sponsor, target)) {
            ObservationManager.fail(sponsor, "That player is not your Incarnation.");
        } else if (grade < 1) {
            ObservationManager.fail(sponsor, "Only a ranked Constellation can project a vessel.");
        } else if (isActive(sponsor) || ObservationManager.isActive(sponsor)) {
            ObservationManager.fail(sponsor, "Return from your current projection or observation first.");
        } else if (now < ready) {
            // The remaining ticks are divided by 20 with integer division, so 1,250 ticks left
            // shows as 62s.
            ObservationManager.fail(sponsor, "Your next projection is ready in " + (ready - now) / 20L + "s.");
        } else {
            CompoundTag state = ObservationManager.saveReturn(sponsor);
            state.putUUID("Target", target.getUUID());
            state.putLong("Until", now + DURATION);
            state.putInt("Grade", grade);
            if (grade == 2) {
                List<String> ultimates = new ArrayList<>();
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(sponsor).getLearnedSkills()) {
                    if (RegressorCommand.isUltimateAbility(instance.getSkillId())) ultimates.add(instance.getSkillId().toString());
                }
                // Only grade 2 stores an Ultimate, chosen at random from the sponsor's learned
                // ones; if it has none, no key is written and every Ultimate is refused.
                if (!ultimates.isEmpty()) state.putString("Ultimate", ultimates.get(sponsor.getRandom().nextInt(ultimates.size())));
            }
            CompoundTag data = ConstellationData.data(sponsor);
            data.put(PD_PROJECTION, state);
            ConstellationData.save(sponsor, data);
            // The modifier amount is share minus 1.0; at grade 2 that is 0.4 - 1.0 = -0.6.
            double share = grade == 1 ? 0.2 : grade == 2 ? 0.4 : 0.75;
            for (Holder<Attribute> attribute : SCALED) NewSkillSupport.modifier(sponsor, attribute, "constellation_projection", share - 1.0);
            // Lowering max health can leave current health above it, so health is pulled down to
            // the new maximum.
            sponsor.setHealth(Math.min(sponsor.getHealth(), sponsor.getMaxHealth()));
            // The vessel appears 1.5 blocks off the target on both x and z, facing the target's
            // yaw with level pitch.
            sponsor.teleportTo(target.serverLevel(), target.getX() + 1.5, target.getY(), target.getZ() + 1.5, Set.of(),
                    target.getYRot(), 0.0F);
            sponsor.sendSystemMessage(Component.literal("You projected a vessel beside " + target.getGameProfile().getName()
                    + " with " + Math.round(share * 100) + "% of your stats.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Probability-funded manifestation: fully heals the incarnation and grants a one-time death guard. */
    public static void manifest(ServerPlayer sponsor, ServerPlayer target) {
        int grade = RegressorCommand.constellationGrade(sponsor);
        // Cost is 10,000 per grade, with at least one grade charged: grade 0 costs 10,000, grade 3
        // costs 30,000.
        double cost = 10_000.0 * Math.max(1, grade);
        // The guard flag lives in the target's ConstellationData, not the sponsor's.
        CompoundTag guarded = ConstellationData.data(target);
        if (!RegressorCommand.isSponsorOf(sponsor, target)) {
            ObservationManager.fail(sponsor, "That player is not your Incarnation.");
        } else if (guarded.getBoolean(ConstellationCommand.PD_DEATH_GUARD)) {
            ObservationManager.fail(sponsor, "Your manifestation already shields that Incarnation.");
        } else if (ConstellationData.probability(sponsor) < cost) {
            ObservationManager.fail(sponsor, "Manifesting requires " + Math.round(cost) + " Probability.");
        } else {
            // Probability is taken only after all three checks pass.
            ConstellationData.addProbability(sponsor, -cost);
            target.heal(target.getMaxHealth());
            guarded.putBoolean(ConstellationCommand.PD_DEATH_GUARD, true);
            ConstellationData.save(target, guarded);
            sponsor.sendSystemMessage(Component.literal("You manifested beside " + target.getGameProfile().getName()
                    + "; they are shielded from one death.").withStyle(ChatFormatting.LIGHT_PURPLE));
            target.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor)
                    + " manifested beside you. Your next death will be prevented.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    public static boolean isActive(ServerPlayer player) {
        return ConstellationData.data(player).contains(PD_PROJECTION);
    }

    public static void returnSafely(ServerPlayer sponsor) {
        CompoundTag data = ConstellationData.data(sponsor);
        if (!data.contains(PD_PROJECTION)) {
            ObservationManager.fail(sponsor, "You are not projecting a vessel.");
            return;
        }
        CompoundTag state = data.getCompound(PD_PROJECTION);
        data.remove(PD_PROJECTION);
        // The cooldown starts when the projection ends, not when it began.
        data.putLong(PD_COOLDOWN, sponsor.level().getGameTime() + COOLDOWN);
        ConstellationData.save(sponsor, data);
        // The same modifier name is set to an amount of 0.0, which undoes the scaling applied by
        // start.
        for (Holder<Attribute> attribute : SCALED) NewSkillSupport.modifier(sponsor, attribute, "constellation_projection", 0.0);
        ObservationManager.restoreReturn(sponsor, state);
        sponsor.sendSystemMessage(Component.literal("Your projection ended; you returned safely.").withStyle(ChatFormatting.YELLOW));
    }

    public static void tick(ServerPlayer sponsor) {
        // Checks run once every 20 ticks, about once per second.
        if (sponsor.tickCount % 20 != 0 || !isActive(sponsor)) return;
        CompoundTag state = ConstellationData.data(sponsor).getCompound(PD_PROJECTION);
        UUID id = state.hasUUID("Target") ? state.getUUID("Target") : null;
        ServerPlayer target = id == null ? null : sponsor.getServer().getPlayerList().getPlayer(id);
        // The projection ends when the target is offline, is no longer the sponsor's incarnation,
        // or the Until time has passed.
        if (target == null || !RegressorCommand.isSponsorOf(sponsor, target) || sponsor.level().getGameTime() >= state.getLong("Until")) {
            returnSafely(sponsor);
        }
    }

    /**
     * Returns true only when a projection was active and has now been ended in place of the death.
     */
    public static boolean interceptDeath(ServerPlayer sponsor) {
        if (!isActive(sponsor)) return false;
        returnSafely(sponsor);
        // Runs after returnSafely, so 25 percent is taken of the restored max health: a max of 40
        // gives 10, and a max of 2 is raised to the floor of 1.
        sponsor.setHealth(Math.max(1.0F, sponsor.getMaxHealth() * 0.25F));
        return true;
    }
}
