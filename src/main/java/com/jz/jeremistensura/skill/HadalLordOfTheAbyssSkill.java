/*
 * Runs an eight-mode ultimate skill by sending press, hold and release input, chosen by mode
 * number, to helpers inherited from OceanMemorySkill, to DomainManager for the domain mode, and to
 * AbyssalAuthorityManager. Switching modes stamps the game time into the skill instance's tag, and
 * onPressed reads that stamp to drop a press that comes right after a switch. Each server tick
 * applies the residual passive and the undertow and stillness ticks to any living holder, and the
 * domain tick only to server players. The damage and effect hooks use the stillness and undertow
 * state to cancel damage and to shorten harmful effects.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class HadalLordOfTheAbyssSkill extends OceanMemorySkill {
    public static final int MODE_ABYSSAL_GRASP = 0;
    public static final int MODE_MARIANA_PRISON = 1;
    public static final int MODE_MARIANA_DESCENT = 2;
    public static final int MODE_MARIANA_LANCE = 3;
    public static final int MODE_OCEANS_BURDEN = 4;
    public static final int MODE_UNDERTOW = 5;
    public static final int MODE_ABSOLUTE_STILLNESS = 6;
    public static final int MODE_CRUSH_DEPTH = 7;
    /**
     * Tag key that holds the game time of the last mode switch, written by nextMode and read by
     * onPressed.
     */
    private static final String TAG_LAST_SWITCH_HADAL = "HadalLastModeSwitch";

    public HadalLordOfTheAbyssSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/hadal_lord_of_the_abyss.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 2000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Matches the eight constants 0 to 7; nextMode wraps using this count.
        return 8;
    }

    /**
     * These three overrides pass the inherited undertow, burden and stillness code the mode
     * numbers this skill gives them.
     */
    @Override
    protected int undertowMode() {
        return MODE_UNDERTOW;
    }

    @Override
    protected int burdenMode() {
        return MODE_OCEANS_BURDEN;
    }

    @Override
    protected int stillnessMode() {
        return MODE_ABSOLUTE_STILLNESS;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 72000 ticks, which is one hour at 20 ticks per second.
        return 72000;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // The switch time is saved before the new mode is returned, and markDirty flags the
        // instance as changed.
        instance.getOrCreateTag().putLong(TAG_LAST_SWITCH_HADAL, entity.level().getGameTime());
        instance.markDirty();
        // floorMod keeps the result in 0..7: going back from 0 gives -1, which becomes 7, and
        // going forward from 7 gives 8, which becomes 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ABYSSAL_GRASP -> "hadal.abyssal_grasp";
            case MODE_MARIANA_PRISON -> "hadal.mariana_prison";
            case MODE_MARIANA_DESCENT -> "hadal.mariana_descent";
            case MODE_MARIANA_LANCE -> "hadal.mariana_lance";
            case MODE_OCEANS_BURDEN -> "hadal.oceans_burden";
            case MODE_UNDERTOW -> "hadal.undertow";
            case MODE_ABSOLUTE_STILLNESS -> "hadal.absolute_stillness";
            case MODE_CRUSH_DEPTH -> "hadal.crush_depth";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide) return;
        // Example: a switch at game time 100 makes presses at 100, 101 and 102 do nothing, and a
        // press at 103 goes through; with no stamp stored, getLong reads 0.
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong(TAG_LAST_SWITCH_HADAL) <= 2L) return;
        // Mariana Lance has no case here, so it acts only through onHeld and onRelease.
        switch (mode) {
            case MODE_ABYSSAL_GRASP -> beginGrasp(instance, player, true);
            case MODE_MARIANA_PRISON -> usePrison(instance, player);
            case MODE_MARIANA_DESCENT -> DomainManager.onDomainPressed(player, DomainManager.DomainType.MARIANA_DESCENT);
            case MODE_OCEANS_BURDEN -> useBurden(instance, player, 15);
            case MODE_UNDERTOW -> toggleUndertow(instance, player, true);
            case MODE_ABSOLUTE_STILLNESS -> toggleStillness(instance, player, true);
            case MODE_CRUSH_DEPTH -> useCrushDepth(instance, player);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide) return false;
        // Modes without a hold action return false.
        return switch (mode) {
            case MODE_ABYSSAL_GRASP -> holdGrasp(instance, player, heldTicks, true, 120);
            case MODE_MARIANA_DESCENT -> DomainManager.holdDomain(instance, player, DomainManager.DomainType.MARIANA_DESCENT, heldTicks);
            case MODE_MARIANA_LANCE -> holdLance(instance, player, heldTicks);
            default -> false;
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide) return;
        switch (mode) {
            case MODE_ABYSSAL_GRASP -> endGrasp(instance, player);
            case MODE_MARIANA_DESCENT -> DomainManager.releaseDomain(player, DomainManager.DomainType.MARIANA_DESCENT, heldTicks);
            // Lance gives one mastery point per release, however long it was held.
            case MODE_MARIANA_LANCE -> instance.addMasteryPoint(player);
            default -> {
            }
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server side only; the residual passive, undertow and stillness ticks run for any living
        // entity, and the domain tick only for a server player, with limitless set once the skill
        // is mastered.
        if (entity.level().isClientSide) return;
        AbyssalAuthorityManager.applyResidualPassive(entity, true);
        tickUndertow(instance, entity, true);
        tickStillness(instance, entity, true);
        if (entity instanceof ServerPlayer player) {
            boolean limitless = instance.isMastered(player);
            AbyssalAuthorityManager.tickHadalDomain(player, limitless);
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Stillness is checked first and zeroes all damage; after that, an active undertow zeroes
        // only damage that has a direct or causing entity, so damage with neither passes
        // unchanged.
        if (AbyssalAuthorityManager.isAbsoluteStill(entity)) {
            amount.set(0.0F);
            return false;
        }
        if (instance.getOrCreateTag().getBoolean("AbyssalUndertowActive") && (source.getDirectEntity() != null || source.getEntity() != null)) {
            amount.set(0.0F);
            return false;
        }
        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        if (AbyssalAuthorityManager.isAbsoluteStill(entity)) {
            effect.set(null);
            return false;
        }
        MobEffectInstance incoming = effect.get();
        // Only non-beneficial effects are rescaled, with a factor of 0.70; a null incoming effect
        // is left alone.
        if (incoming != null && !incoming.getEffect().value().isBeneficial()) {
            effect.set(AbyssalAuthorityManager.shortenDebuff(incoming, 0.70D));
        }
        return true;
    }

    private void usePrison(ManasSkillInstance instance, ServerPlayer player) {
        // Checks run in order: cooldown, then a target within 24, then 50,000 magicules; the cost
        // is taken before useMarianaPrison runs, and the cooldown, mastery and message follow only
        // a true result.
        if (instance.onCoolDown(MODE_MARIANA_PRISON)) return;
        LivingEntity target = NewSkillSupport.target(player, 24.0D);
        if (target == null) {
            send(player, "Mariana Prison needs a target.", ChatFormatting.GRAY);
            return;
        }
        if (!AbyssalAuthorityManager.consumeMagicules(player, 50_000.0D)) {
            send(player, "Not enough Magicules for Mariana Prison.", ChatFormatting.RED);
            return;
        }
        if (AbyssalAuthorityManager.useMarianaPrison(player, target)) {
            instance.setCoolDown(60, MODE_MARIANA_PRISON);
            instance.addMasteryPoint(player);
            send(player, target.getName().getString() + " was sealed inside Mariana Prison for 90 seconds.", ChatFormatting.DARK_AQUA);
        }
    }

    private boolean holdLance(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        // The 50,000 magicule upkeep is charged only on every 20th held tick; if it cannot be
        // paid, the hold reports false.
        if (heldTicks % 20 == 0 && !AbyssalAuthorityManager.consumeMagicules(player, 50_000.0D)) {
            send(player, "Mariana Lance ended: not enough Magicules.", ChatFormatting.RED);
            return false;
        }
        // Living targets are hit every 4 ticks, armor every 10 ticks.
        boolean damageLiving = heldTicks % 4 == 0;
        boolean damageArmor = heldTicks % 10 == 0;
        // Example: tick 20 hits both living targets and armor, tick 12 only living targets, tick
        // 10 only armor, and tick 7 fires nothing but still returns true.
        if (damageLiving || damageArmor) {
            AbyssalAuthorityManager.fireMarianaLance(player, instance.isMastered(player), damageLiving, damageArmor);
        }
        return true;
    }

    private void useCrushDepth(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(MODE_CRUSH_DEPTH)) return;
        // Crush Depth costs 500,000 magicules once; the cooldown of 600 and the mastery point
        // follow only after the cost is paid.
        if (!AbyssalAuthorityManager.consumeMagicules(player, 500_000.0D)) {
            send(player, "Not enough Magicules for Crush Depth.", ChatFormatting.RED);
            return;
        }
        AbyssalAuthorityManager.startCrushDepth(instance, player, instance.isMastered(player));
        instance.setCoolDown(600, MODE_CRUSH_DEPTH);
        instance.addMasteryPoint(player);
        send(player, "ULTIMATE ART — CRUSH DEPTH", ChatFormatting.DARK_AQUA);
    }
}
