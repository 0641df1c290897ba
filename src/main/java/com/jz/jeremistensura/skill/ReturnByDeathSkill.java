/*
 * Implements a unique skill that a single player can hold, with a shared manager granting or
 * refusing ownership on learn and releasing it on forget. Only two modes exist until mastery
 * reaches 100, after which three more unlock. Most modes act once on press. Heart Stopper instead
 * stores a target UUID on press, then drains aura each second while the key is held and
 * re-validates the target every tick. After 400 held ticks it kills the target, or heavily harms
 * one that resists instant death, and awards one mastery point through addMastery.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

/**
 * Return by Death: Witch's Scent and Forced Return; at mastery, Invisible Providence (Invisible Grasp, Invisible
 * Punch, Heart Stopper). The returns themselves are ReturnByDeathManager's.
 */
public final class ReturnByDeathSkill extends Skill {
    /**
     * Modes 2 to 4 can only be selected once getModes returns 5.
     */
    public static final int MODE_WITCHS_SCENT = 0;
    public static final int MODE_FORCED_RETURN = 1;
    public static final int MODE_INVISIBLE_GRASP = 2;
    public static final int MODE_INVISIBLE_PUNCH = 3;
    public static final int MODE_HEART_STOPPER = 4;
    private static final String TAG_HEART_TARGET = "HeartStopperTarget";
    /**
     * 400 ticks is the 20 seconds named in the press message.
     */
    private static final int HEART_STOPPER_TICKS = 400;

    public ReturnByDeathSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/return_by_death.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only three modes cost magicules up front. Heart Stopper is paid instead through aura
        // drained while it is held.
        return switch (mode) {
            case MODE_WITCHS_SCENT -> 1_000.0D;
            case MODE_INVISIBLE_GRASP -> 5_000.0D;
            case MODE_INVISIBLE_PUNCH -> 10_000.0D;
            default -> 0.0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 100;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Reaching max mastery (100) unlocks the three Invisible Providence modes.
        return instance.getMastery() >= getMaxMastery() ? 5 : 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FORCED_RETURN -> "return_by_death.forced_return";
            case MODE_INVISIBLE_GRASP -> "return_by_death.invisible_grasp";
            case MODE_INVISIBLE_PUNCH -> "return_by_death.invisible_punch";
            case MODE_HEART_STOPPER -> "return_by_death.heart_stopper";
            default -> "return_by_death.witchs_scent";
        };
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // The 20 extra ticks let onHeld reach its completion step at 400 held ticks.
        return HEART_STOPPER_TICKS + 20;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // When ownership is refused, the skill is forgotten through server.execute, which defers
        // the removal until after the learn callback has returned.
        if (entity instanceof ServerPlayer player && !ReturnByDeathManager.claim(player)) {
            player.getServer().execute(() -> SkillAPI.getSkillsFrom(player).forgetSkill(ReturnByDeathManager.ID,
                    Component.literal("Return by Death belongs to another")));
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Ownership is released before the superclass handles the forget.
        if (entity instanceof ServerPlayer player) ReturnByDeathManager.release(player);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Forced Return sets no cooldown here, so this check never blocks it.
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance) || instance.onCoolDown(mode)) return;
        switch (mode) {
            case MODE_WITCHS_SCENT -> {
                ReturnByDeathManager.startWitchScent(player, 600);
                NewSkillSupport.send(player, "The Witch's Scent clings to you. Monsters draw near.", ChatFormatting.DARK_PURPLE);
                instance.setCoolDown(60, mode);
            }
            case MODE_FORCED_RETURN -> ReturnByDeathManager.forcedReturn(player);
            case MODE_INVISIBLE_GRASP -> {
                LivingEntity target = NewSkillSupport.target(player, 16.0D);
                if (target == null) return;
                ReturnByDeathManager.grasp(target, 100);
                NewSkillSupport.send(player, "An invisible hand seizes " + target.getName().getString() + ".", ChatFormatting.DARK_PURPLE);
                instance.setCoolDown(15, mode);
            }
            case MODE_INVISIBLE_PUNCH -> {
                LivingEntity target = NewSkillSupport.target(player, 16.0D);
                if (target == null) return;
                // The soul-scatter source is marked spiritual when it is a Tensura source. It
                // deals 15% of the target's max health, for example 6 against 40.
                DamageSource source = createSource(instance, player, TensuraDamageTypes.SOUL_SCATTER, mode);
                if (source instanceof TensuraDamageSource tensura) tensura.tensura$setSpiritual();
                target.hurt(source, target.getMaxHealth() * 0.15F);
                instance.setCoolDown(5, mode);
            }
            case MODE_HEART_STOPPER -> {
                LivingEntity target = NewSkillSupport.target(player, 12.0D);
                if (target == null) return;
                // A press only records the target and starts no cooldown; the squeeze itself
                // happens in onHeld.
                instance.getOrCreateTag().putUUID(TAG_HEART_TARGET, target.getUUID());
                instance.markDirty();
                NewSkillSupport.send(player, "Hold your gaze on " + target.getName().getString() + " for 20 seconds.", ChatFormatting.DARK_PURPLE);
            }
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_HEART_STOPPER || !(entity instanceof ServerPlayer player)) return false;
        CompoundTag tag = instance.getOrCreateTag();
        // The target is re-resolved by UUID every tick. A missing tag or an unloaded entity gives
        // null, which stops the hold.
        Entity found = tag.hasUUID(TAG_HEART_TARGET) ? player.serverLevel().getEntity(tag.getUUID(TAG_HEART_TARGET)) : null;
        // The hold breaks if the target dies, moves beyond 12 blocks, or leaves line of sight.
        if (!(found instanceof LivingEntity target) || !target.isAlive() || player.distanceTo(target) > 12.0D
                || !player.hasLineOfSight(target)) {
            return stopHeart(instance, player, "Heart Stopper lost its target.");
        }
        // Aura is charged 5000 on every held tick divisible by 20; running short aborts the hold.
        if (heldTicks % 20 == 0 && !NewSkillSupport.consumeAura(player, 5_000.0D)) {
            return stopHeart(instance, player, "Not enough Aura to keep squeezing.");
        }
        if (heldTicks < HEART_STOPPER_TICKS) return true;
        // The target is cleared and the 120 cooldown set before the outcome is applied.
        tag.remove(TAG_HEART_TARGET);
        instance.setCoolDown(120, mode);
        // A target resists instant death if it is a dragon, a wither, or has strictly more max EP
        // than the user. Such a target loses all spiritual health, takes 35% of its max health as
        // magic damage, and gets 200 ticks of Silence and Weakness III.
        if (resistsInstantDeath(player, target)) {
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            existence.setSpiritualHealth(0.0D);
            existence.markDirty();
            target.hurt(player.damageSources().magic(), target.getMaxHealth() * 0.35F);
            target.addEffect(new MobEffectInstance(TensuraMobEffects.SILENCE, 200, 0));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 2));
        } else {
            // Any other target takes a generic kill for Float.MAX_VALUE.
            target.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
        }
        // The sound plays at both the player and the target, under different sound categories.
        player.level().playSound(null, player.blockPosition(), ModSounds.HEART_STOPPER_SUCCESS.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        player.level().playSound(null, target.blockPosition(), ModSounds.HEART_STOPPER_SUCCESS.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        addMastery(instance, player, 1);
        return false;
    }

    private static boolean stopHeart(ManasSkillInstance instance, ServerPlayer player, String message) {
        // The message is sent only while a target is stored, so later failing ticks stay quiet.
        if (instance.getOrCreateTag().contains(TAG_HEART_TARGET)) {
            instance.getOrCreateTag().remove(TAG_HEART_TARGET);
            instance.markDirty();
            NewSkillSupport.send(player, message, ChatFormatting.GRAY);
        }
        return false;
    }

    private static boolean resistsInstantDeath(LivingEntity user, LivingEntity target) {
        return target instanceof EnderDragon || target instanceof WitherBoss
                || EnergyHelper.getMaxEP(target) > EnergyHelper.getMaxEP(user);
    }

    /** Unspeakable Secret: appraisal of the owner is refused. */
    public static boolean blocksAppraisal(LivingEntity target) {
        // The block applies whenever the skill is held, at any mastery.
        return SkillAPI.getSkillsFrom(target).getSkill(ModSkills.RETURN_BY_DEATH.get()).isPresent();
    }

    static void addMastery(ManasSkillInstance instance, ServerPlayer player, int points) {
        // Mastery is capped at 100, and the message fires only on crossing that cap. For example,
        // 99 + 1 announces the unlock, while 100 + 1 stays at 100 and says nothing.
        boolean before = instance.getMastery() >= 100;
        instance.setMastery(Math.min(100.0D, instance.getMastery() + points));
        instance.markDirty();
        if (!before && instance.getMastery() >= 100) {
            player.sendSystemMessage(Component.literal("Invisible Providence awakens.").withStyle(ChatFormatting.DARK_PURPLE));
        }
    }
}
