// Stand-in for Tensura's TensuraSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** A Tensura ability: its modes may have to be learned, and it costs Magicules to activate and to acquire. */
public abstract class TensuraSkill extends ManasSkill {
    private static final double DEFAULT_LEARNING_POINTS = 10.0;

    public double getDefaultAcquiringMagiculeCost() {
        return 0.0;
    }

    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return getDefaultAcquiringMagiculeCost();
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    /** The modes that must be learned (by using them) before they work. */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of();
    }

    /** Learning points a mode of {@link #getModeLearningList} needs; kept in the instance tag under the mode id. */
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return DEFAULT_LEARNING_POINTS;
    }

    /** Every learned skill counts as slotted in the stand-in (the host presses skills by id). */
    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return instance != null && SkillAPI.getSkillsFrom(entity).getSkill(instance.getSkillId()).isPresent();
    }

    /**
     * A mode still being learned gains learning points (scaled by the learning-gain attribute) instead of working;
     * otherwise charges the mode's Magicule cost (scaled by the magic-cost attribute). False when it does not work.
     */
    @Override
    public boolean consumeActivation(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (getModeLearningList(instance).contains(mode) && !learnMode(instance, entity, mode)) return false;
        AttributeInstance multiplier = entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        double cost = getMagiculeCost(entity, instance, mode) * (multiplier == null ? 1.0 : multiplier.getValue());
        if (cost <= 0.0) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() + 1.0E-6 < cost) {
            if (entity instanceof ServerPlayer player) {
                player.displayClientMessage(Component.literal("Not enough Magicules (" + Math.round(cost) + " MP needed).").withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        return true;
    }

    private boolean learnMode(ManasSkillInstance instance, LivingEntity entity, int mode) {
        String modeId = getModeId(instance, mode);
        double required = getLearningPointRequirement(instance, entity, mode);
        double points = instance.getOrCreateTag().getDouble(modeId);
        if (points >= required) return true;
        AttributeInstance gain = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        points = Math.min(required, points + (gain == null ? 1.0 : gain.getValue()));
        instance.getOrCreateTag().putDouble(modeId, points);
        instance.markDirty();
        if (entity instanceof ServerPlayer player) {
            String text = points >= required ? "Learned mode " + modeId + "." : "Learning mode " + modeId + " (" + Math.round(points) + "/" + Math.round(required) + ").";
            player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.AQUA), true);
        }
        return false;
    }

    protected DamageSource createSource(ManasSkillInstance instance, LivingEntity entity, ResourceKey<DamageType> type, int mode) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), type, entity);
        if (source instanceof TensuraDamageTypes.Source tensura) tensura.setAbility(instance, mode);
        return source;
    }
}
