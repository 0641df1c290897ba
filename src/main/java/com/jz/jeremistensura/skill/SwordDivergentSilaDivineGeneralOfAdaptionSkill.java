/*
 * Extends the inherited adaptation skill with two extra pressed modes and a wheel kept per
 * attacker. Each recorded attack turns the wheel for that attacker and target pair by one, up to
 * four turns. Once the wheel is full, damage the skill's user deals to that target is multiplied.
 * Defense Mode writes an expiry game time into the instance tag, which onTakenDamage checks.
 * Archive copies the inherited adaptations compound into a second tag and back. The wheel and
 * last-target maps are static and held in memory only, so every instance shares them and they are
 * lost on restart.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Sword Divergent Sila: Adaptor's archive widened to seven adaptations, Defense Mode, a temporary Archive loadout
 * (sneak stores, use restores) and offensive adaptation: every attack on a target turns the wheel toward it.
 */
public final class SwordDivergentSilaDivineGeneralOfAdaptionSkill extends AdaptorSkill {
    public static final int MODE_DEFENSE = 2;
    public static final int MODE_ARCHIVE = 3;
    private static final String TAG_DEFENSE_UNTIL = "SilaDefenseUntil";
    private static final String TAG_ARCHIVE = "SilaArchiveLoadout";
    private static final int WHEEL_TURNS = 4;
    /**
     * Attacker UUID to a map of target UUID to turns; each count is between 1 and WHEEL_TURNS once
     * present.
     */
    private static final Map<UUID, Map<UUID, Integer>> WHEEL = new HashMap<>();
    /**
     * Attacker UUID to its most recent target, read by the action bar status.
     */
    private static final Map<UUID, UUID> LAST_TARGET = new HashMap<>();

    public SwordDivergentSilaDivineGeneralOfAdaptionSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    protected int archiveSlots() {
        return 7;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                "textures/skill/ultimate/sword_divergent_sila_divine_general_of_adaption.png");
    }

    @Override
    public int getMaxMastery() {
        return 3_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MANAGEMENT -> "sword_divergent_sila.adaptation_management";
            case MODE_DEFENSE -> "sword_divergent_sila.defense_mode";
            case MODE_ARCHIVE -> "sword_divergent_sila.archive";
            default -> "sword_divergent_sila.adaptation";
        };
    }

    /**
     * Drops the wheel and last target held for this id as an attacker; counts that other attackers
     * hold against this id stay.
     */
    public static void clearRuntimeTracking(UUID id) {
        WHEEL.remove(id);
        LAST_TARGET.remove(id);
    }

    public static void recordAttackAttempt(Player attacker, LivingEntity target) {
        record(attacker, target);
    }

    /**
     * Each call adds one turn and plays the spin sound until the count reaches WHEEL_TURNS. The
     * announcement fires only on the step from 3 to 4, so it is sent once per pair. LAST_TARGET is
     * updated before the cap check, so the status bar follows the newest target even when its
     * wheel is already full.
     */
    private static void record(LivingEntity attacker, LivingEntity target) {
        Map<UUID, Integer> turns = WHEEL.computeIfAbsent(attacker.getUUID(), id -> new HashMap<>());
        int turn = turns.getOrDefault(target.getUUID(), 0);
        LAST_TARGET.put(attacker.getUUID(), target.getUUID());
        if (turn >= WHEEL_TURNS) return;
        turns.put(target.getUUID(), turn + 1);
        attacker.level().playSound(null, attacker.blockPosition(), ModSounds.ADAPTATION_SPIN.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
        if (turn + 1 == WHEEL_TURNS) {
            NewSkillSupport.send(attacker, "The wheel has adapted to " + target.getName().getString() + ".", ChatFormatting.DARK_AQUA);
        }
    }

    private static boolean adaptedTo(LivingEntity attacker, LivingEntity target) {
        // A missing attacker or target reads as 0 turns, so only a pair recorded four times counts
        // as adapted.
        return WHEEL.getOrDefault(attacker.getUUID(), Map.of()).getOrDefault(target.getUUID(), 0) >= WHEEL_TURNS;
    }

    public static void tickAttackAdaptationStatus(Player player) {
        UUID last = LAST_TARGET.get(player.getUUID());
        // Runs every 10 ticks for server players that have a last target. The target is looked up
        // in the player's current level, so a target elsewhere or gone shows as lost target.
        if (last == null || player.tickCount % 10 != 0 || !(player instanceof ServerPlayer serverPlayer)) return;
        int turn = WHEEL.getOrDefault(player.getUUID(), Map.of()).getOrDefault(last, 0);
        var target = serverPlayer.serverLevel().getEntity(last);
        String name = target == null ? "lost target" : target.getName().getString();
        serverPlayer.displayClientMessage(Component.literal("Wheel: " + name + " " + turn + "/" + WHEEL_TURNS)
                .withStyle(turn >= WHEEL_TURNS ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA), true);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        if (user.level().isClientSide()) return true;
        // Non-player users are recorded here on each damaging hit. Players are left to
        // recordAttackAttempt, so a player's hit is not recorded here as well.
        if (!(user instanceof Player)) record(user, target);
        // Adapted targets take 1.5 times the damage, or twice as much when mastered: 10 damage
        // becomes 15, or 20.
        if (adaptedTo(user, target)) amount.set(amount.get() * (instance.isMastered(user) ? 2.0F : 1.5F));
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // The inherited reduction runs first. Defense Mode then halves what is left while the
        // stored game time is still ahead of the current one.
        boolean result = super.onTakenDamage(instance, entity, source, amount);
        if (instance.getOrCreateTag().getLong(TAG_DEFENSE_UNTIL) > entity.level().getGameTime()) {
            amount.set(amount.get() * 0.5F);
        }
        return result;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Modes below MODE_DEFENSE keep the inherited behaviour.
        if (mode < MODE_DEFENSE) {
            super.onPressed(instance, entity, heldTicks, mode);
            return;
        }
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)
                || instance.onCoolDown(mode)) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        if (mode == MODE_DEFENSE) {
            // Defense lasts 600 ticks, both as the tag expiry and as Resistance at amplifier 1.
            tag.putLong(TAG_DEFENSE_UNTIL, now + 600L);
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 1));
            NewSkillSupport.send(player, "Defense Mode: the wheel turns toward survival.", ChatFormatting.DARK_AQUA);
            instance.setCoolDown(60, mode);
        } else if (player.isShiftKeyDown()) {
            // Shift stores a copy, so later changes to the live adaptations do not alter the
            // stored loadout. Storing sets no cooldown.
            tag.put(TAG_ARCHIVE, tag.getCompound(TAG_ADAPTATIONS).copy());
            NewSkillSupport.send(player, "Current adaptations stored in the Archive.", ChatFormatting.DARK_AQUA);
        } else {
            CompoundTag loadout = tag.getCompound(TAG_ARCHIVE);
            CompoundTag archive = tag.getCompound(TAG_ADAPTATIONS);
            // Each stored entry is copied back with its Until reset to 1,200 ticks from now, which
            // is 60 seconds at 20 ticks per second. It replaces any live adaptation with the same
            // key and leaves other keys in place.
            for (String key : loadout.getAllKeys()) {
                CompoundTag entry = loadout.getCompound(key).copy();
                entry.putLong("Until", now + 1_200L);
                archive.put(key, entry);
            }
            // Put back so the merged compound is stored under the adaptations key even when
            // getCompound had returned a fresh empty one.
            tag.put(TAG_ADAPTATIONS, archive);
            NewSkillSupport.send(player, "Archive loadout restored for 60 seconds (" + loadout.getAllKeys().size()
                    + " adaptations).", ChatFormatting.DARK_AQUA);
            instance.setCoolDown(120, mode);
        }
        // Defense, store and restore all reach this point, so each of them marks the instance
        // dirty and awards a mastery point.
        instance.markDirty();
        instance.addMasteryPoint(player);
    }
}
