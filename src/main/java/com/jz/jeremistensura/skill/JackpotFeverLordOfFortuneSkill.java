/*
 * Extends RestlessGamblerSkill and sends its presses to four modes of its own. It reuses the
 * inherited Fever helpers (getFever, addFever, spendFever), jackpot and the parent's Private Train
 * mode. onPressed handles two cases before the cooldown check: Love Train delegates to the parent,
 * and pressing the Domain mode while the Restless Gambler domain is up ends it. The other modes
 * check the cooldown, act, then earn mastery and mark the instance dirty.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Jackpot Fever, Lord of Fortune: Restless Gambler's EX modes. Fever Roll EX (0), Idle Death Gamble EX (1, the
 * Domain; DomainManager charges it), Pure Private Love Train (2) and Last-Second Binding Vow (3).
 */
public final class JackpotFeverLordOfFortuneSkill extends RestlessGamblerSkill {
    /**
     * These mode numbers are this class's own; getModeId maps any unknown mode to Fever Roll EX.
     */
    public static final int MODE_FEVER_ROLL_EX = 0;
    public static final int MODE_IDLE_DEATH_GAMBLE_EX = 1;
    public static final int MODE_PURE_PRIVATE_LOVE_TRAIN = 2;
    public static final int MODE_LAST_SECOND_BINDING_VOW = 3;

    public JackpotFeverLordOfFortuneSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/jackpot_fever_lord_of_fortune.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 2_000;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_IDLE_DEATH_GAMBLE_EX -> "jackpot_fever.idle_death_gamble_ex";
            case MODE_PURE_PRIVATE_LOVE_TRAIN -> "jackpot_fever.pure_private_love_train";
            case MODE_LAST_SECOND_BINDING_VOW -> "jackpot_fever.last_second_binding_vow";
            default -> "jackpot_fever.fever_roll_ex";
        };
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The Domain mode can be pressed during its cooldown only while the domain is running, so
        // the press in onPressed can end it.
        return mode == MODE_IDLE_DEATH_GAMBLE_EX && DomainManager.isDomainActive(entity, DomainManager.DomainType.RESTLESS_GAMBLER);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        if (mode == MODE_PURE_PRIVATE_LOVE_TRAIN) {
            // Passes the parent's Private Train mode number, not this class's, so the parent's
            // Private Train branch runs. Speed III for 10 seconds is added afterwards whatever
            // that call did, and this method adds no mastery for it.
            super.onPressed(instance, entity, heldTicks, MODE_PRIVATE_TRAIN);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 2));
            return;
        }
        if (mode == MODE_IDLE_DEATH_GAMBLE_EX && DomainManager.isDomainActive(player, DomainManager.DomainType.RESTLESS_GAMBLER)) {
            DomainManager.endExternalDomain(player, DomainManager.DomainType.RESTLESS_GAMBLER);
            return;
        }
        if (instance.onCoolDown(mode)) return;
        switch (mode) {
            case MODE_FEVER_ROLL_EX -> {
                // When spendFever returns false the roll stops with no cooldown or mastery.
                if (!spendFever(instance, player, 20)) return;
                // A 1-in-8 chance (nextInt(8) == 0) hits the jackpot; otherwise Strength, Speed
                // and Regeneration III for 20 seconds.
                if (player.getRandom().nextInt(8) == 0) {
                    jackpot(instance, player);
                } else {
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 2));
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 2));
                    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 2));
                    NewSkillSupport.send(player, "Fever Roll EX pays out across the board.", ChatFormatting.YELLOW);
                }
                instance.setCoolDown(5, mode);
            }
            case MODE_IDLE_DEATH_GAMBLE_EX -> {
                if (getFever(instance) < 25) {
                    NewSkillSupport.send(player, "Idle Death Gamble EX needs 25 Fever.", ChatFormatting.RED);
                    return;
                }
                // Fever is taken only after the domain actually begins, so a refused start costs
                // nothing; no cooldown is set here.
                if (!DomainManager.beginExternalDomain(player, DomainManager.DomainType.RESTLESS_GAMBLER)) return;
                addFever(instance, player, -25);
            }
            case MODE_LAST_SECOND_BINDING_VOW -> {
                // Health drops to 1 whatever it was, in exchange for 100 Fever and Strength IV for
                // 20 seconds.
                player.setHealth(1.0F);
                addFever(instance, player, 100);
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 3));
                NewSkillSupport.send(player, "Binding Vow: your life for a full Fever.", ChatFormatting.GOLD);
                instance.setCoolDown(300, mode);
            }
            default -> {
                return;
            }
        }
        instance.addMasteryPoint(player);
        instance.markDirty();
    }
}
