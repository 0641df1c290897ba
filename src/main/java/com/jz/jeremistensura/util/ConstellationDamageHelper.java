/*
 * Applies damage from an attacker to a target along one of two paths: a magic source with its
 * resistance bypass level set to 2 and the hit cooldown cleared, or an ordinary player or mob
 * attack.
 */
package com.jz.jeremistensura.util;

import com.jz.jeremistensura.command.RegressorCommand;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Damage dealt by Constellation bodies, credited to the attacker. A Narrative/Mythical attack bypasses
 * Resistances; a target with any Nullification still receives 50%.
 */
public final class ConstellationDamageHelper {
    private ConstellationDamageHelper() {
    }

    public static void deal(LivingEntity attacker, LivingEntity target, float amount, boolean bypassResistances) {
        // A null attacker or target, a dead target or an amount of zero or less deals nothing.
        if (attacker == null || target == null || !target.isAlive() || amount <= 0.0F) {
            return;
        }
        float dealt = amount;
        DamageSource source;
        if (bypassResistances) {
            source = TensuraDamageTypes.getEntityDamageSource(target.level(), TensuraDamageTypes.MAGIC_GENERIC, attacker);
            if (source instanceof TensuraDamageSource tensuraSource) {
                // The bypass level is set only if the created source is a TensuraDamageSource.
                tensuraSource.tensura$setResistanceBypassLevel(2.0F);
            }
            if (hasNullification(target)) {
                // An amount of 20 becomes 10 when hasNullification finds a matching skill.
                dealt *= 0.5F;
            }
            // Resetting invulnerableTime lets this hit count in full right after an earlier one
            // instead of being cut by the hurt cooldown.
            target.invulnerableTime = 0;
        } else {
            // On this path nothing is halved and the hurt cooldown is left as it is.
            source = attacker instanceof Player player
                    ? attacker.damageSources().playerAttack(player) : attacker.damageSources().mobAttack(attacker);
        }
        target.hurt(source, dealt);
    }

    private static boolean hasNullification(LivingEntity target) {
        // Stops at the first learned skill that RegressorCommand counts as nullification.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (RegressorCommand.isNullificationAbility(instance.getSkillId())) {
                return true;
            }
        }
        return false;
    }
}
