// Stand-in for Tensura's EvolutionRequirement, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/** One condition of a race evolution, with its progress from 0 to 1. */
public abstract class EvolutionRequirement {
    public abstract float getProgress(ManasRaceInstance instance, LivingEntity entity);

    public abstract Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity);

    /** Reach a maximum EP. */
    public static class EPRequirement extends EvolutionRequirement {
        private final double requiredEp;

        public EPRequirement(double requiredEp) {
            this.requiredEp = requiredEp;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return requiredEp <= 0 ? 1.0F : (float) Math.min(1.0, EnergyHelper.getMaxEP(entity) / requiredEp);
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.literal("Reach " + Math.round(requiredEp) + " EP (" + Math.round(EnergyHelper.getMaxEP(entity)) + ")");
        }
    }

    /** Learn a skill, or master it. */
    public static class AbilityRequirement extends EvolutionRequirement {
        private final ManasSkill skill;
        private final boolean mastered;

        public AbilityRequirement(ManasSkill skill, boolean mastered) {
            this.skill = skill;
            this.mastered = mastered;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            Optional<ManasSkillInstance> learned = SkillAPI.getSkillsFrom(entity).getSkill(skill);
            if (learned.isEmpty()) return 0.0F;
            if (!mastered) return 1.0F;
            return (float) Math.max(0.0, Math.min(1.0, learned.get().getMastery() / Math.max(1, learned.get().getMaxMastery())));
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.literal((mastered ? "Master " : "Learn ")).append(skill.getName());
        }
    }

    /** Consume a number of items; the count is kept in the race instance's tag. */
    public static class ItemConsumeRequirement extends EvolutionRequirement {
        private final Item item;
        private final int requirement;

        public ItemConsumeRequirement(Item item, int requirement) {
            this.item = item;
            this.requirement = requirement;
        }

        public int getRequirement() {
            return requirement;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            int consumed = instance.getOrCreateTag().getInt("Consumed." + BuiltInRegistries.ITEM.getKey(item));
            return requirement <= 0 ? 1.0F : Math.min(1.0F, consumed / (float) requirement);
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.literal("Consume " + requirement + " ").append(item.getDefaultInstance().getDisplayName());
        }
    }
}
