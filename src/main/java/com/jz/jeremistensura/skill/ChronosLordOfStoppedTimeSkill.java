/*
 * Extends TheWorldSkill with four more modes, keeping the inherited Time Stop as mode 0 and
 * overriding authority to 2 and stopSeconds to 10, or 15 at mastery. onPressed sends mode 0
 * straight to the parent's timeStop. For the other modes it first checks that mode's cooldown,
 * then dispatches. Each branch either returns early on failure or sets its own cooldown, and only
 * a branch that falls through reaches addMastery. Return to the Moment keeps one snapshot of
 * dimension, position, health, Magicules and Aura in the instance tag; a sneak-use overwrites it
 * and a normal use applies it.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Chronos, Lord of Stopped Time: Time Stop at authority 2 (ends Heavenly Acceleration), Frozen Moment, Return to the
 * Moment (sneak stores, use restores), Time Beyond Time and Temporal Overwrite.
 */
public class ChronosLordOfStoppedTimeSkill extends TheWorldSkill {
    public static final int MODE_FROZEN_MOMENT = 1;
    public static final int MODE_RETURN_TO_THE_MOMENT = 2;
    public static final int MODE_TIME_BEYOND_TIME = 3;
    public static final int MODE_TEMPORAL_OVERWRITE = 4;
    /**
     * Key of the compound holding the single stored moment. Storing again replaces it.
     */
    private static final String TAG_SNAPSHOT = "ChronosSnapshot";

    public ChronosLordOfStoppedTimeSkill() {
        this(SkillType.ULTIMATE);
    }

    /**
     * Protected so a subclass can reuse these modes with another SkillType and, through
     * modePrefix, another set of mode ids.
     */
    protected ChronosLordOfStoppedTimeSkill(SkillType type) {
        super(type);
    }

    protected String modePrefix() {
        return "chronos";
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/chronos_lord_of_stopped_time.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FROZEN_MOMENT -> 20_000.0D;
            case MODE_RETURN_TO_THE_MOMENT -> 30_000.0D;
            case MODE_TIME_BEYOND_TIME -> 10_000.0D;
            case MODE_TEMPORAL_OVERWRITE -> 25_000.0D;
            default -> super.getMagiculeCost(entity, instance, mode);
        };
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Uses getModes rather than a literal 5, so a subclass with a different mode count cycles
        // through its own count.
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode ids are the prefix plus a suffix, for example chronos.frozen_moment. Mode 0 and any
        // unlisted mode map to time_stop.
        return modePrefix() + switch (mode) {
            case MODE_FROZEN_MOMENT -> ".frozen_moment";
            case MODE_RETURN_TO_THE_MOMENT -> ".return_to_the_moment";
            case MODE_TIME_BEYOND_TIME -> ".time_beyond_time";
            case MODE_TEMPORAL_OVERWRITE -> ".temporal_overwrite";
            default -> ".time_stop";
        };
    }

    @Override
    protected int authority() {
        return 2;
    }

    @Override
    protected int stopSeconds(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) ? 15 : 10;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        // Time Stop skips both the cooldown check and addMastery here, so any cooldown or mastery
        // it gets comes from timeStop.
        if (mode == MODE_TIME_STOP) {
            timeStop(instance, player);
            return;
        }
        if (instance.onCoolDown(mode)) return;
        switch (mode) {
            case MODE_FROZEN_MOMENT -> {
                LivingEntity target = NewSkillSupport.target(player, 30.0D);
                // Freezes for 300 ticks, matching the 15 seconds in the message. If freeze returns
                // false it counts as a miss and no cooldown is set.
                if (target == null || !TemporalStasisManager.freeze(target, player, 300)) {
                    NewSkillSupport.send(player, "Frozen Moment found no target it could hold.", ChatFormatting.GRAY);
                    return;
                }
                NewSkillSupport.send(player, target.getName().getString() + " is frozen for 15 seconds.", ChatFormatting.GOLD);
                instance.setCoolDown(30, mode);
            }
            case MODE_RETURN_TO_THE_MOMENT -> {
                // Storing sets no cooldown but still earns a mastery point. A failed restore
                // returns before addMastery, and a successful one has already set a 60 cooldown
                // inside restoreSnapshot.
                if (player.isShiftKeyDown()) storeSnapshot(instance, player);
                else if (!restoreSnapshot(instance, player)) return;
            }
            case MODE_TIME_BEYOND_TIME -> {
                // Escape is tried at authority 3, one above this skill's own 2. The speed and
                // resistance buffs apply whether or not an escape happened.
                boolean escaped = TemporalStasisManager.tryEscape(player, authority() + 1);
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 1));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 1));
                NewSkillSupport.send(player, escaped ? "You step beyond stopped time." : "Time Beyond Time.", ChatFormatting.GOLD);
                instance.setCoolDown(20, mode);
            }
            case MODE_TEMPORAL_OVERWRITE -> {
                LivingEntity target = NewSkillSupport.target(player, 20.0D);
                if (target == null) {
                    NewSkillSupport.send(player, "Temporal Overwrite needs a target.", ChatFormatting.GRAY);
                    return;
                }
                // Deals 10% of the target's max health as magic damage, then drains 15% of its max
                // Magicules, floored at 0. A target with 1000 max and 100 current drops to 0, not
                // -50.
                target.hurt(player.damageSources().magic(), target.getMaxHealth() * 0.10F);
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                existence.setMagicule(Math.max(0.0D, existence.getMagicule() - EnergyHelper.getMaxMagicule(target) * 0.15D));
                existence.markDirty();
                instance.setCoolDown(15, mode);
            }
            default -> {
                return;
            }
        }
        addMastery(instance, player);
    }

    private static void storeSnapshot(ManasSkillInstance instance, ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        CompoundTag snapshot = new CompoundTag();
        snapshot.putString("Dimension", player.level().dimension().location().toString());
        snapshot.putDouble("X", player.getX());
        snapshot.putDouble("Y", player.getY());
        snapshot.putDouble("Z", player.getZ());
        snapshot.putFloat("Health", player.getHealth());
        snapshot.putDouble("Magicule", existence.getMagicule());
        snapshot.putDouble("Aura", existence.getAura());
        instance.getOrCreateTag().put(TAG_SNAPSHOT, snapshot);
        instance.markDirty();
        NewSkillSupport.send(player, "This moment is stored.", ChatFormatting.GOLD);
    }

    private static boolean restoreSnapshot(ManasSkillInstance instance, ServerPlayer player) {
        // getCompound gives an empty tag when nothing is stored, and that case skips the dimension
        // lookup. A null from ReturnByDeathManager.level is reported with the same message.
        CompoundTag snapshot = instance.getOrCreateTag().getCompound(TAG_SNAPSHOT);
        ServerLevel level = snapshot.isEmpty() ? null
                : ReturnByDeathManager.level(player.getServer(), snapshot.getString("Dimension"));
        if (level == null) {
            NewSkillSupport.send(player, "No moment is stored. Sneak and use this mode to store one.", ChatFormatting.GRAY);
            return false;
        }
        // Keeps the player's current rotation and changes only the position.
        player.teleportTo(level, snapshot.getDouble("X"), snapshot.getDouble("Y"), snapshot.getDouble("Z"),
                player.getYRot(), player.getXRot());
        // Health is restored to at least 1, so a stored value of 0 cannot leave the player dead.
        // Magicules and Aura are set back exactly, with no clamp to the current maximum.
        player.setHealth(Math.max(1.0F, snapshot.getFloat("Health")));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(snapshot.getDouble("Magicule"));
        existence.setAura(snapshot.getDouble("Aura"));
        existence.markDirty();
        instance.setCoolDown(60, MODE_RETURN_TO_THE_MOMENT);
        NewSkillSupport.send(player, "You return to the stored moment.", ChatFormatting.GOLD);
        return true;
    }
}
