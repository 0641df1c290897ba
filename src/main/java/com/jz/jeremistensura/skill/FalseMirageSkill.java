/*
 * Provides four pressed modes and a damage hook. onPressed ignores holders that are not server
 * players, a fresh mode switch or a mode on cooldown. Otherwise it runs one mode, then awards
 * mastery, marks the instance dirty and checks for evolution once the skill is mastered. The
 * instance tag carries the shared state. False Death writes a game-time deadline that
 * onTakenDamage reads and clears on the first lethal hit. Stubbornness keeps a running count of
 * natural 20s, which getNaturalTwentyCount reads back.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.event.JeremisTensuraEvents;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * False Mirage: while toggled it draws hostile attention (JeremisTensuraEvents). Modes: Mirage Barrier, Mirage Double,
 * False Death (the next lethal hit within 30 s leaves 1 HP) and Stubbornness (a d20 roll; natural 20s are recorded).
 */
public final class FalseMirageSkill extends Skill {
    /**
     * getMagiculeCost, getModeId and onPressed match on these mode numbers; getModes and nextMode
     * assume exactly four, numbered 0 to 3.
     */
    public static final int MODE_BARRIER = 0;
    public static final int MODE_DOUBLE = 1;
    public static final int MODE_FALSE_DEATH = 2;
    public static final int MODE_STUBBORNNESS = 3;
    /**
     * Keys in the instance tag; both read as 0 when absent, so a fresh instance has no natural 20s
     * and no armed False Death.
     */
    private static final String TAG_NATURAL_TWENTIES = "JeremisNaturalTwenties";
    private static final String TAG_FALSE_DEATH_UNTIL = "JeremisFalseDeathUntil";

    public FalseMirageSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/false_mirage.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 200_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Stubbornness falls to the default branch here, as does any unknown mode.
        return switch (mode) {
            case MODE_BARRIER -> 5_000.0D;
            case MODE_DOUBLE -> 8_000.0D;
            case MODE_FALSE_DEATH -> 15_000.0D;
            default -> 2_000.0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 500;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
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
            case MODE_BARRIER -> "false_mirage.barrier";
            case MODE_DOUBLE -> "false_mirage.double";
            case MODE_FALSE_DEATH -> "false_mirage.false_death";
            case MODE_STUBBORNNESS -> "false_mirage.stubbornness";
            default -> super.getModeId(instance, mode);
        };
    }

    public static int getNaturalTwentyCount(ManasSkillInstance instance) {
        // A null instance and a tag without the key both give 0.
        return instance == null ? 0 : instance.getOrCreateTag().getInt(TAG_NATURAL_TWENTIES);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)
                || instance.onCoolDown(mode)) return;
        CompoundTag tag = instance.getOrCreateTag();
        switch (mode) {
            case MODE_BARRIER -> {
                // Durations are in ticks and amplifiers start at 0: Absorption IV and Resistance
                // II for 10 seconds.
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 3));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 1));
                NewSkillSupport.send(player, "A mirage barrier shimmers around you.", ChatFormatting.AQUA);
                instance.setCoolDown(30, mode);
            }
            case MODE_DOUBLE -> {
                // Only mobs currently aiming at the player lose their target; other enemies within
                // 24 blocks keep theirs.
                for (LivingEntity enemy : NewSkillSupport.enemies(player, 24.0D)) {
                    if (enemy instanceof Mob mob && mob.getTarget() == player) mob.setTarget(null);
                }
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 120, 0));
                NewSkillSupport.send(player, "Your double draws their eyes while you vanish.", ChatFormatting.AQUA);
                instance.setCoolDown(45, mode);
            }
            case MODE_FALSE_DEATH -> {
                // Arms False Death until 600 game ticks from now; pressing again moves the
                // deadline forward rather than stacking it.
                tag.putLong(TAG_FALSE_DEATH_UNTIL, player.level().getGameTime() + 600L);
                NewSkillSupport.send(player, "False Death is prepared for 30 seconds.", ChatFormatting.AQUA);
                instance.setCoolDown(120, mode);
            }
            case MODE_STUBBORNNESS -> {
                // Uniform roll from 1 to 20.
                int roll = 1 + player.getRandom().nextInt(20);
                if (roll == 20) tag.putInt(TAG_NATURAL_TWENTIES, tag.getInt(TAG_NATURAL_TWENTIES) + 1);
                if (roll == 1) {
                    player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
                } else {
                    // 2 to 9 give amplifier 0, 10 to 19 give 1 and a 20 gives 2; e.g. a roll of 14
                    // gives 14 / 10 = 1, so Strength II and Resistance II for 30 seconds.
                    int level = roll == 20 ? 2 : roll / 10;
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, level));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, level));
                }
                NewSkillSupport.send(player, "Stubbornness: d20 = " + roll + (roll == 20 ? " (natural 20!)" : ""),
                        roll == 20 ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
                instance.setCoolDown(60, mode);
            }
            // Unknown modes return here, so they earn no mastery and do not mark the instance
            // dirty.
            default -> {
                return;
            }
        }
        instance.addMasteryPoint(player);
        instance.markDirty();
        if (instance.isMastered(player)) JeremisTensuraEvents.checkCustomEvolutionNow(player);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // Damage passes through on the client, after the deadline has passed (an absent key reads
        // 0, always in the past), or when the hit leaves health above zero. A hit landing exactly
        // on zero, such as 6 damage at 6 health, still triggers.
        if (entity.level().isClientSide() || tag.getLong(TAG_FALSE_DEATH_UNTIL) < entity.level().getGameTime()
                || entity.getHealth() - amount.get() > 0.0F) return true;
        // Removing the deadline first makes False Death trigger once per arming.
        tag.remove(TAG_FALSE_DEATH_UNTIL);
        instance.markDirty();
        // The lethal hit is zeroed, health is set to 1 and the method returns false, with 5
        // seconds of invisibility.
        amount.set(0.0F);
        entity.setHealth(1.0F);
        entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100, 0));
        NewSkillSupport.send(entity, "False Death: they saw you fall.", ChatFormatting.AQUA);
        return false;
    }
}
