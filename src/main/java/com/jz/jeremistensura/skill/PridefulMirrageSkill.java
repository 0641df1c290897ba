/*
 * Runs a four-mode toggled skill whose effects scale with power(), which a subclass can raise to
 * strengthen every mode. A press applies buffs, sheds mob aggro, arms a False Death timestamp in
 * the instance tag, or rolls a d20 whose natural 20s are tallied in that tag. Each handled mode
 * sets its cooldown, then adds mastery and runs an evolution check once mastered. onTakenDamage
 * spends an armed, unexpired False Death to cancel a lethal hit. onLearnSkill adds the natural-20
 * count from an existing False Mirage.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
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
 * Prideful Mirrage: False Mirage grown proud. Stronger Mirage Barrier, Mirage Doubles, False Death and the d20
 * Stubborn Pride, whose natural 20s are counted for Sovereign of the False Crown. While toggled it draws aggro
 * (JeremisTensuraEvents).
 */
public class PridefulMirrageSkill extends Skill {
    public static final int MODE_BARRIER = 0;
    public static final int MODE_DOUBLES = 1;
    public static final int MODE_FALSE_DEATH = 2;
    public static final int MODE_STUBBORN_PRIDE = 3;
    /**
     * Tally of natural 20s, read from outside through getNaturalTwentyCount.
     */
    private static final String TAG_NATURAL_TWENTIES = "PrideNaturalTwenties";
    /**
     * Game time up to which False Death stays armed; the key is removed when it triggers.
     */
    private static final String TAG_FALSE_DEATH_UNTIL = "PrideFalseDeathUntil";

    public PridefulMirrageSkill() {
        this(SkillType.UNIQUE);
    }

    protected PridefulMirrageSkill(SkillType type) {
        super(type);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/prideful_mirrage.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Scaled by power: at power 2, False Death costs 60,000, and Stubborn Pride falls to the
        // default of 5,000 per power.
        return power() * switch (mode) {
            case MODE_BARRIER -> 10_000.0D;
            case MODE_DOUBLES -> 15_000.0D;
            case MODE_FALSE_DEATH -> 30_000.0D;
            default -> 5_000.0D;
        };
    }

    @Override
    public int getMaxMastery() {
        // 1,000 at power 1 and 2,000 at power 2.
        return 1_000 * power();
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
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Prefix plus suffix, for example "prideful_mirrage.false_death".
        return modePrefix() + switch (mode) {
            case MODE_DOUBLES -> ".doubles";
            case MODE_FALSE_DEATH -> ".false_death";
            case MODE_STUBBORN_PRIDE -> ".stubborn_pride";
            default -> ".barrier";
        };
    }

    protected String modePrefix() {
        return "prideful_mirrage";
    }

    /** Strength of every falsehood: 1 for Prideful Mirrage, 2 for Sovereign. */
    protected int power() {
        return 1;
    }

    public static int getNaturalTwentyCount(ManasSkillInstance instance) {
        // A null instance reads as 0.
        return instance == null ? 0 : instance.getOrCreateTag().getInt(TAG_NATURAL_TWENTIES);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Runs only if the entity already has False Mirage; its count is added to this tag's count
        // rather than replacing it.
        SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.FALSE_MIRAGE.get()).ifPresent(mirage -> {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putInt(TAG_NATURAL_TWENTIES, tag.getInt(TAG_NATURAL_TWENTIES) + FalseMirageSkill.getNaturalTwentyCount(mirage));
            instance.markDirty();
        });
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)
                || instance.onCoolDown(mode)) return;
        CompoundTag tag = instance.getOrCreateTag();
        int power = power();
        switch (mode) {
            case MODE_BARRIER -> {
                // At power 1: absorption amplifier 5 and resistance amplifier 1. At power 2: 7 and
                // 2.
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 300, 3 + 2 * power));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 300, power));
                NewSkillSupport.send(player, "A proud mirage barrier surrounds you.", ChatFormatting.AQUA);
                instance.setCoolDown(30, mode);
            }
            case MODE_DOUBLES -> {
                for (LivingEntity enemy : NewSkillSupport.enemies(player, 24.0D)) {
                    // Only mobs currently targeting the player drop their target; blindness is
                    // added only above power 1.
                    if (enemy instanceof Mob mob && mob.getTarget() == player) mob.setTarget(null);
                    if (power > 1) enemy.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
                }
                // Invisibility lasts 100 ticks per point of power.
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100 * power, 0));
                NewSkillSupport.send(player, "Your doubles take the stage while you vanish.", ChatFormatting.AQUA);
                instance.setCoolDown(40, mode);
            }
            case MODE_FALSE_DEATH -> {
                // Armed until now + 600 × power ticks; the cooldown uses integer division, 120 at
                // power 1 and 60 at power 2.
                tag.putLong(TAG_FALSE_DEATH_UNTIL, player.level().getGameTime() + 600L * power);
                NewSkillSupport.send(player, "False Death is prepared.", ChatFormatting.AQUA);
                instance.setCoolDown(120 / power, mode);
            }
            case MODE_STUBBORN_PRIDE -> {
                // A uniform roll from 1 to 20; above power 1 a second roll is taken and the higher
                // result kept.
                int roll = 1 + player.getRandom().nextInt(20);
                if (power > 1) roll = Math.max(roll, 1 + player.getRandom().nextInt(20));
                // A 20 counts as natural even when it came from the second roll.
                if (roll == 20) tag.putInt(TAG_NATURAL_TWENTIES, tag.getInt(TAG_NATURAL_TWENTIES) + 1);
                // A roll of 1 gives only weakness, with no strength or resistance.
                if (roll == 1) {
                    player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
                } else {
                    // Rolls 2–6 give base 0, 7–13 give 1, 14–19 give 2 and 20 gives 3, plus power
                    // − 1; for example, roll 15 at power 2 gives 2 + 1 = 3. Resistance is capped
                    // at amplifier 3.
                    int level = (roll == 20 ? 3 : roll / 7) + power - 1;
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, level));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, Math.min(3, level)));
                }
                NewSkillSupport.send(player, "Stubborn Pride: d20 = " + roll + (roll == 20 ? " (natural 20!)" : ""),
                        roll == 20 ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
                instance.setCoolDown(45, mode);
            }
            default -> {
                return;
            }
        }
        // Once mastered, every successful press runs the evolution check again, not only the press
        // that crosses the threshold.
        instance.addMasteryPoint(player);
        instance.markDirty();
        if (instance.isMastered(player)) JeremisTensuraEvents.checkCustomEvolutionNow(player);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // Damage is left alone on the client, when False Death is unarmed or expired, or when the
        // hit is not lethal; health 6 against amount 6 leaves 0, which counts as lethal.
        if (entity.level().isClientSide() || tag.getLong(TAG_FALSE_DEATH_UNTIL) < entity.level().getGameTime()
                || entity.getHealth() - amount.get() > 0.0F) return true;
        // Removing the key makes each arming save the owner once.
        tag.remove(TAG_FALSE_DEATH_UNTIL);
        instance.markDirty();
        amount.set(0.0F);
        // Restores 30% of maximum health times power, at least 1: with 20 maximum health, 6 at
        // power 1 and 12 at power 2.
        entity.setHealth(Math.max(1.0F, entity.getMaxHealth() * 0.3F * power()));
        entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100 * power(), 0));
        for (LivingEntity enemy : NewSkillSupport.enemies(entity, 24.0D)) {
            if (enemy instanceof Mob mob && mob.getTarget() == entity) mob.setTarget(null);
        }
        NewSkillSupport.send(entity, "False Death: they saw you fall.", ChatFormatting.AQUA);
        return false;
    }
}
