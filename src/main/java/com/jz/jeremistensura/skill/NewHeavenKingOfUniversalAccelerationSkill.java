/*
 * Extends the acceleration skill with authority 3, a 6x to 8x stage curve and a one-shot New
 * Universe timeline held in a static map keyed by the owner's UUID. Pressing New Universe at full
 * stage snapshots the positions of nearby living entities and the owner, and stores an end time
 * 600 game ticks ahead. While that entry exists, multiplier returns 10. Before the parent tick
 * logic runs, an expired entry is looped: it is removed, the snapshot entities are teleported back
 * and the stage resets. Toggling off or calling cancelTimeline drops the entry without teleporting
 * anyone.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * New Heaven: Universal Acceleration 6x to 8x by stage (authority 3); at stage 20 New Universe runs 30 seconds at 10x,
 * then loops every affected entity back to where it stood. King's Velocity and a king-grade Time Must Flow.
 */
public final class NewHeavenKingOfUniversalAccelerationSkill extends MadeInHeavenLordOfAccelerationSkill {
    public static final int MODE_KINGS_VELOCITY = 0;
    public static final int MODE_TIME_MUST_FLOW_KING = 1;
    public static final int MODE_NEW_UNIVERSE = 2;
    /**
     * Length of the timeline in level game-time ticks, compared against getGameTime in onTick.
     */
    private static final int NEW_UNIVERSE_TICKS = 600;

    /**
     * Keeps the level so that loop looks entities up where the snapshot was taken, not in the
     * owner's current level.
     */
    private record Timeline(ServerLevel level, long endsAt, Map<UUID, Vec3> positions) {
    }

    /**
     * Static and shared by every instance, with one entry per owner UUID; it lives only in memory.
     */
    private static final Map<UUID, Timeline> TIMELINES = new HashMap<>();

    public NewHeavenKingOfUniversalAccelerationSkill() {
        super();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                "textures/skill/ultimate/new_heaven_king_of_universal_acceleration.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_KINGS_VELOCITY -> 30_000.0D;
            case MODE_NEW_UNIVERSE -> 0.0D;
            default -> 10_000.0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 5_000;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TIME_MUST_FLOW_KING -> "new_heaven.time_must_flow";
            case MODE_NEW_UNIVERSE -> "new_heaven.new_universe";
            default -> "new_heaven.kings_velocity";
        };
    }

    @Override
    protected int authority() {
        return 3;
    }

    @Override
    protected double multiplier(ManasSkillInstance instance, ServerPlayer player) {
        // A running timeline takes precedence over stage; otherwise stage 0 gives 6.0 and stage 20
        // gives 8.0.
        return TIMELINES.containsKey(player.getUUID()) ? 10.0D : 6.0D + 2.0D * getStage(instance) / MAX_STAGE;
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // A null reason cancels silently; super then resets the stage and clears acceleration as
        // well.
        if (entity instanceof ServerPlayer player) cancelTimeline(player, null);
        super.onToggleOff(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            Timeline timeline = TIMELINES.get(player.getUUID());
            // The loop runs before super.onTick, so on the same tick super recomputes the
            // multiplier from the reset stage, giving 6.0 if still toggled. This check does not
            // depend on the toggle state.
            if (timeline != null && player.level().getGameTime() >= timeline.endsAt()) loop(instance, player, timeline);
        }
        super.onTick(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance) || instance.onCoolDown(mode)) return;
        switch (mode) {
            case MODE_KINGS_VELOCITY -> {
                // Steps one block at a time along the look direction, for at most 150 blocks.
                Vec3 step = player.getLookAngle().normalize();
                Vec3 end = player.position();
                for (int i = 1; i <= 150; i++) {
                    Vec3 next = player.position().add(step.scale(i));
                    // Stops at the first step whose block at head height is not air; end keeps the
                    // last clear step, or the current position if the first step is blocked.
                    if (!player.level().getBlockState(BlockPos.containing(next.x, next.y + 1.0D, next.z)).isAir()) break;
                    end = next;
                }
                player.teleportTo(end.x, end.y, end.z);
                instance.setCoolDown(15, mode);
            }
            // Escapes with authority 4, one above this skill's own authority.
            case MODE_TIME_MUST_FLOW_KING -> timeMustFlow(instance, player, authority() + 1, mode);
            case MODE_NEW_UNIVERSE -> {
                // Not toggled, below full stage, or a timeline already running all give the same
                // refusal.
                if (!instance.isToggled() || getStage(instance) < MAX_STAGE || TIMELINES.containsKey(player.getUUID())) {
                    NewSkillSupport.send(player, "New Universe needs Universal Acceleration at stage " + MAX_STAGE + ".", ChatFormatting.GRAY);
                    return;
                }
                // Magicules are taken only after the eligibility checks pass; getMagiculeCost
                // returns 0 for this mode, so this is its only charge.
                if (!NewSkillSupport.consumeMagicules(player, 500_000.0D)) {
                    NewSkillSupport.send(player, "New Universe needs 500,000 MP.", ChatFormatting.RED);
                    return;
                }
                Map<UUID, Vec3> positions = new HashMap<>();
                // Scans the owner's box inflated by TemporalStasisManager.RADIUS, excluding the
                // owner, and keeps only living entities; the owner is added next.
                for (Entity near : player.level().getEntities(player, player.getBoundingBox().inflate(TemporalStasisManager.RADIUS))) {
                    if (near instanceof LivingEntity) positions.put(near.getUUID(), near.position());
                }
                positions.put(player.getUUID(), player.position());
                TIMELINES.put(player.getUUID(), new Timeline(player.serverLevel(),
                        player.level().getGameTime() + NEW_UNIVERSE_TICKS, positions));
                NewSkillSupport.send(player, "New Universe: the final acceleration begins.", ChatFormatting.LIGHT_PURPLE);
                instance.setCoolDown(600, mode);
            }
            default -> {
                return;
            }
        }
        addMastery(instance, player);
    }

    private static void loop(ManasSkillInstance instance, ServerPlayer player, Timeline timeline) {
        // Removed first, so multiplier stops returning 10.
        TIMELINES.remove(player.getUUID());
        timeline.positions().forEach((id, pos) -> {
            Entity entity = timeline.level().getEntity(id);
            // Entities that can no longer be found, or that are dead, are skipped rather than
            // restored.
            if (entity != null && entity.isAlive()) entity.teleportTo(pos.x, pos.y, pos.z);
        });
        // The stage resets, so another New Universe needs the full climb back to MAX_STAGE.
        instance.getOrCreateTag().putInt(TAG_STAGE, 0);
        instance.markDirty();
        player.getServer().getPlayerList().broadcastSystemMessage(Component.literal(
                "The universe has completed its loop. A New Universe begins.").withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** Stops a running New Universe without its loop or announcement and clears its acceleration. */
    public static void cancelTimeline(ServerPlayer owner, Component reason) {
        // Without a running timeline it returns at once: nothing is cleared and no message is
        // sent.
        if (TIMELINES.remove(owner.getUUID()) == null) return;
        TemporalAccelerationManager.clear(owner);
        if (reason != null) owner.sendSystemMessage(reason);
    }
}
