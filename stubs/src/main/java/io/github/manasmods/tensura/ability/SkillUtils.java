// Stand-in for Tensura's SkillUtils, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.LivingEntity;

public final class SkillUtils {
    private SkillUtils() {
    }

    /** True when the entity has learned the skill and it is switched on (a skill that cannot be toggled counts as on). */
    public static boolean isSkillToggled(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(instance -> instance.isToggled() || !instance.canBeToggled(entity)).orElse(false);
    }
}
