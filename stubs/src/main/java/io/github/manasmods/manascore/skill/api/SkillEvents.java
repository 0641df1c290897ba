// Stand-in for ManasCore's SkillEvents, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.api.ManasEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Skill events posted by the stand-in {@link io.github.manasmods.manascore.skill.impl.SkillStorage}; interruptFalse cancels. */
public final class SkillEvents {
    public static final ManasEvent<UnlockSkill> UNLOCK_SKILL = new ManasEvent<>();
    public static final ManasEvent<RemoveSkill> REMOVE_SKILL = new ManasEvent<>();
    public static final ManasEvent<ActivateSkill> ACTIVATE_SKILL = new ManasEvent<>();
    public static final ManasEvent<ToggleSkill> TOGGLE_SKILL = new ManasEvent<>();
    public static final ManasEvent<SkillUpdateCooldown> SKILL_UPDATE_COOLDOWN = new ManasEvent<>();
    public static final ManasEvent<SkillDamage> SKILL_DAMAGE_PRE_CALCULATION = new ManasEvent<>();
    public static final ManasEvent<SkillPreTick> SKILL_PRE_TICK = new ManasEvent<>();
    public static final ManasEvent<SkillPostTick> SKILL_POST_TICK = new ManasEvent<>();

    private SkillEvents() {
    }

    @FunctionalInterface
    public interface UnlockSkill {
        EventResult unlock(ManasSkillInstance instance, LivingEntity entity, Changeable<MutableComponent> reason);
    }

    @FunctionalInterface
    public interface RemoveSkill {
        EventResult remove(ManasSkillInstance instance, LivingEntity entity, Changeable<MutableComponent> reason);
    }

    @FunctionalInterface
    public interface ActivateSkill {
        EventResult activate(Changeable<ManasSkillInstance> instance, LivingEntity entity, int heldTicks, int mode);
    }

    @FunctionalInterface
    public interface ToggleSkill {
        EventResult toggle(Changeable<ManasSkillInstance> instance, LivingEntity entity);
    }

    @FunctionalInterface
    public interface SkillUpdateCooldown {
        EventResult update(ManasSkillInstance instance, LivingEntity entity, int mode, int previous, Changeable<Integer> next);
    }

    @FunctionalInterface
    public interface SkillDamage {
        EventResult calculate(Skills skills, LivingEntity victim, DamageSource source, Changeable<Float> amount);
    }

    @FunctionalInterface
    public interface SkillPreTick {
        EventResult tick(ManasSkillInstance instance, LivingEntity entity);
    }

    @FunctionalInterface
    public interface SkillPostTick {
        void tick(ManasSkillInstance instance, LivingEntity entity);
    }
}
