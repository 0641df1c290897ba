// Stand-in for Tensura's ResistSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Resists one kind of damage: a Resistance scales it down, a Nullification cancels it. */
public class ResistSkill extends Skill {
    public enum ResistType { RESISTANCE, NULLIFICATION }

    public static final Config CONFIG = new Config();

    private final ResistType resistType;
    private final Predicate<DamageSource> resists;
    private final Supplier<? extends ManasSkill> nullification;

    public ResistSkill(ResistType resistType, Predicate<DamageSource> resists, Supplier<? extends ManasSkill> nullification) {
        super(SkillType.RESISTANCE);
        this.resistType = resistType;
        this.resists = resists;
        this.nullification = nullification;
    }

    public ResistType getResistType() {
        return resistType;
    }

    public boolean isDamageResisted(LivingEntity entity, DamageSource source, ManasSkillInstance instance) {
        float bypass = source instanceof TensuraDamageSource tensura ? tensura.tensura$getResistanceBypassLevel() : 0.0F;
        return source != null && bypass < (resistType == ResistType.RESISTANCE ? 1.0F : 2.0F) && resists.test(source);
    }

    /** Learns the Nullification this Resistance grows into and forgets the Resistance. */
    public void evolveToNullification(ManasSkillInstance instance, LivingEntity entity) {
        if (resistType != ResistType.RESISTANCE || nullification == null) return;
        if (SkillAPI.getSkillsFrom(entity).learnSkill(nullification.get().createDefaultInstance(), Component.literal("Resistance evolved"))) {
            SkillAPI.getSkillsFrom(entity).forgetSkill(instance.getSkillId(), Component.literal("Resistance evolved"));
        }
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        return resistType != ResistType.NULLIFICATION || !isDamageResisted(entity, source, instance);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (resistType == ResistType.RESISTANCE && isDamageResisted(entity, source, instance) && amount.isPresent()) {
            amount.set(amount.get() * (float) CONFIG.resistanceDamageMultiplier);
        }
        return true;
    }

    public static final class Config {
        public double resistanceDamageMultiplier = 0.5;
    }
}
