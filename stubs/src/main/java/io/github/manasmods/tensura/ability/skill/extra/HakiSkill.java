// Stand-in for Tensura's HakiSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

/** A Haki skill: the share of the owner's EP put into it is kept in the instance tag. */
public class HakiSkill extends Skill {
    public static final String EP_USED = "EPUsed";

    public HakiSkill() {
        super(SkillType.EXTRA);
    }

    /** Moves the EP share by {@code amount} percent, between 0 and 100. */
    public static void changeEPUsed(ManasSkillInstance instance, LivingEntity entity, double amount) {
        double used = Math.max(0.0, Math.min(100.0, instance.getOrCreateTag().getDouble(EP_USED) + amount));
        instance.getOrCreateTag().putDouble(EP_USED, used);
        instance.markDirty();
    }

    public static double getEPUsed(ManasSkillInstance instance, LivingEntity entity) {
        return EnergyHelper.getMaxEP(entity) * instance.getOrCreateTag().getDouble(EP_USED) / 100.0;
    }
}
