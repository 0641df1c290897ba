/*
 * Copies random non-ultimate skills from other living entities into the user's skill storage. This
 * happens either on demand through the targeted "A Fine Addition" mode or by chance when a slotted
 * instance takes a hit. The "Order 6" mode instead puts short cooldowns on every skill the target
 * has learned. Learning the skill multiplies max EP by 1.05 and attaches a +10% mastery-gain
 * attribute modifier; forgetting undoes both. Presses and damage events re-add the modifier if it
 * is missing. Each successful copy increments a counter in the instance tag that getObtainedCount
 * exposes.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.util.PlunderProtectionHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class CollectorSkill extends Skill {
    public static final int MODE_A_FINE_ADDITION = 0;
    public static final int MODE_ORDER_6 = 1;
    /**
     * Public key for the copy counter. recordObtained writes it and getObtainedCount reads it.
     */
    public static final String TAG_OBTAINED_COUNT = "CollectorObtainedAbilities";
    /**
     * Fixed modifier id, so the add checks can tell whether the bonus is already attached and
     * never stack it.
     */
    private static final ResourceLocation MASTERY_GAIN_MODIFIER = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "collector_mastery_gain");

    public CollectorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/collector.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_A_FINE_ADDITION -> 10_000D;
            case MODE_ORDER_6 -> 15_000D;
            default -> 0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // With only two modes the value toggles, and reverse makes no difference.
        return currentMode == MODE_A_FINE_ADDITION ? MODE_ORDER_6 : MODE_A_FINE_ADDITION;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_A_FINE_ADDITION -> "collector.a_fine_addition";
            case MODE_ORDER_6 -> "collector.order_6";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        EnergyHelper.multiplyMaxEP(entity, 1.05D);
        applyMasteryBonus(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        removeMasteryBonus(entity);
        // Dividing by 1.05 reverses the learn-time multiply, e.g. 1000 → 1050 → 1000, as long as
        // nothing else changed max EP in between.
        EnergyHelper.multiplyMaxEP(entity, 1D / 1.05D);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // This adds the modifier only when it is absent, so repeated calls are harmless.
        applyMasteryBonus(entity);
        if (mode == MODE_ORDER_6) {
            useOrderSix(instance, entity);
            return;
        }
        useAFineAddition(instance, entity);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) {
            return true;
        }
        applyMasteryBonus(entity);
        // Passive copying only happens while isInSlot holds for this instance.
        if (!isInSlot(entity, instance)) {
            return true;
        }
        // The attacker must be a living entity other than the victim itself and must not be a
        // protected source.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == entity || isProtectedCollectorSource(attacker)) {
            return true;
        }
        // nextInt(100) < 10 is true for 10 of its 100 values, giving 10%, or 20% once mastered.
        // The learn step runs only when the roll passes, because of short-circuit evaluation.
        int chance = instance.isMastered(entity) ? 20 : 10;
        if (entity.getRandom().nextInt(100) < chance && learnRandomNonUltimateSkill(entity, attacker)) {
            instance.addMasteryPoint(entity);
            recordObtained(instance);
            send(entity, "Collector copied a skill from incoming power.", ChatFormatting.GOLD);
        }
        return true;
    }

    private void useAFineAddition(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_A_FINE_ADDITION)) {
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0D, false);
        if (target == null || !target.isAlive()) {
            send(entity, "No valid collection target.", ChatFormatting.RED);
            return;
        }
        // A protected target silently uses up the cooldown with no message.
        if (isProtectedCollectorSource(target)) {
            instance.setCoolDown(20, MODE_A_FINE_ADDITION);
            return;
        }
        double userEp = EnergyHelper.getMaxEP(entity);
        double targetEp = EnergyHelper.getMaxEP(target);
        // The target may have at most 110% of the user's max EP. With a user at 1000, 1100 is
        // allowed and 1101 is refused.
        if (targetEp > userEp * 1.1D) {
            send(entity, "Target's EP is too high to collect from.", ChatFormatting.RED);
            instance.setCoolDown(20, MODE_A_FINE_ADDITION);
            return;
        }
        int chance = instance.isMastered(entity) ? 50 : 30;
        boolean success = entity.getRandom().nextInt(100) < chance && learnRandomNonUltimateSkill(entity, target);
        // Mastery and cooldown apply whether the roll or the learn step succeeded or failed.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(20, MODE_A_FINE_ADDITION);
        if (success) {
            recordObtained(instance);
            send(entity, "A fine addition to your collection.", ChatFormatting.GOLD);
        } else {
            send(entity, "The collection attempt failed.", ChatFormatting.GRAY);
        }
    }

    private void useOrderSix(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_ORDER_6)) {
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0D, false);
        if (target == null || !target.isAlive()) {
            send(entity, "No valid Order 6 target.", ChatFormatting.RED);
            return;
        }
        // Each learned skill of the target gets 3 seconds of cooldown, or 5 when mastered, through
        // setCoolDowns. The storage is then marked dirty so the change syncs.
        int seconds = instance.isMastered(entity) ? 5 : 3;
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        for (ManasSkillInstance targetSkill : targetStorage.getLearnedSkills()) {
            targetSkill.setCoolDowns(seconds);
            targetSkill.markDirty();
        }
        targetStorage.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(15, MODE_ORDER_6);
        send(entity, "Order 6 imposed " + seconds + "s cooldowns.", ChatFormatting.AQUA);
    }

    private static void recordObtained(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_OBTAINED_COUNT, tag.getInt(TAG_OBTAINED_COUNT) + 1);
        instance.markDirty();
    }

    public static int getObtainedCount(ManasSkillInstance instance) {
        // Uses getTag instead of getOrCreateTag, so reading never creates a tag. A null instance
        // or tag counts as 0.
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_OBTAINED_COUNT);
    }

    /**
     * Returns false if the target is protected, if no eligible skill remains, or if learnSkill
     * refuses. Otherwise it returns what learnSkill reports for a freshly created instance of a
     * uniformly random choice.
     */
    private static boolean learnRandomNonUltimateSkill(LivingEntity user, LivingEntity target) {
        if (isProtectedCollectorSource(target)) {
            return false;
        }
        SkillStorage userStorage = SkillAPI.getSkillsFrom(user);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        List<ManasSkill> choices = new ArrayList<>();
        for (ManasSkillInstance targetInstance : targetStorage.getLearnedSkills()) {
            ManasSkill skill = targetInstance.getSkill();
            // Because && binds tighter than ||, each group is its own exclusion: a null skill,
            // Electrification unless the user is collectorCompatible, the listed jeremis_tensura
            // paths and any "stigma_" path, skills the user already has, and any Tensura skill of
            // type ULTIMATE.
            if (skill == null
                    || ModSkills.ELECTRIFICATION.get().getRegistryName().equals(targetInstance.getSkillId())
                    && !ElectrificationSkill.collectorCompatible(user)
                    || targetInstance.getSkillId() != null
                    && targetInstance.getSkillId().getNamespace().equals("jeremis_tensura")
                    && (targetInstance.getSkillId().getPath().equals("the_oldest_dream")
                    || targetInstance.getSkillId().getPath().equals("regressor")
                    || targetInstance.getSkillId().getPath().equals("return_by_death")
                    || targetInstance.getSkillId().getPath().equals("returner")
                    || targetInstance.getSkillId().getPath().equals("dawn_of_creation")
                    || targetInstance.getSkillId().getPath().equals("one_for_all")
                    || targetInstance.getSkillId().getPath().equals("breaking_the_sky_swordsmanship")
                    || targetInstance.getSkillId().getPath().equals("disaster_of_questions")
                    || targetInstance.getSkillId().getPath().equals("red_fire_cannon")
                    || targetInstance.getSkillId().getPath().startsWith("stigma_"))
                    || userStorage.getSkill(skill).isPresent()
                    || skill instanceof Skill tensuraSkill && tensuraSkill.getType() == Skill.SkillType.ULTIMATE) {
                continue;
            }
            choices.add(skill);
        }
        if (choices.isEmpty()) {
            return false;
        }
        ManasSkill chosen = choices.get(user.getRandom().nextInt(choices.size()));
        ManasSkillInstance copied = chosen.createDefaultInstance();
        // SkillCopyRuleManager adjusts the new instance before it is learned, and "Collector" is
        // passed as the learn source text.
        SkillCopyRuleManager.applyToCopiedSkill(user, copied);
        return userStorage.learnSkill(copied, Component.literal("Collector"));
    }

    private static boolean isProtectedCollectorSource(LivingEntity target) {
        if (PlunderProtectionHelper.isAnyPlunderProtected(target)) {
            return true;
        }
        // Plunder protection covers any entity. A player is also protected while they have no
        // Dokkaebi stage and are not cosmically awakened.
        return target instanceof ServerPlayer player
                && DokkaebiRace.currentStage(player) == null
                && !CosmicAwakeningManager.isAwakened(player);
    }

    private static void applyMasteryBonus(LivingEntity entity) {
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery == null) {
            return;
        }
        if (mastery.getModifier(MASTERY_GAIN_MODIFIER) == null) {
            // ADD_MULTIPLIED_TOTAL with 0.10 scales the attribute's final value by 1.1.
            mastery.addOrReplacePermanentModifier(new AttributeModifier(
                    MASTERY_GAIN_MODIFIER,
                    0.10D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    private static void removeMasteryBonus(LivingEntity entity) {
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery == null) {
            return;
        }
        if (mastery.getModifier(MASTERY_GAIN_MODIFIER) != null) {
            mastery.removeModifier(MASTERY_GAIN_MODIFIER);
        }
    }

    private static void send(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            // The message is shown both on the action bar (overlay true) and in chat. Entities
            // that are not players get nothing.
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
            player.sendSystemMessage(Component.literal(message).withStyle(color));
        }
    }
}
