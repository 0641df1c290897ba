// Stand-in for Tensura's SpiritualAttackSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Spiritual Attack: while toggled on, the user's own hits are spiritual damage. */
public class SpiritualAttackSkill extends Skill {
    public SpiritualAttackSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && source.getDirectEntity() == entity) source.tensura$setSpiritual();
        return true;
    }
}
