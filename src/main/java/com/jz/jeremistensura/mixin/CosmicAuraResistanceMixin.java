/*
 * Hooks both damage callbacks of the resistance skill so that some hits from a server player end
 * early with a return value of true instead of running the skill's own logic. Each hook first
 * checks the same gate. The attacker must be a ServerPlayer and the victim's resistance must apply
 * to the hit. Either the attacker's Transcendence bypass is active against a physical-attack
 * defense, or the victim is a Mob and the attacker has an active mastered Cosmic Aura. The
 * damage-taken hook also decides whether nullification still scales the amount.
 */
package com.jz.jeremistensura.mixin;

import com.jz.jeremistensura.skill.CosmicAuraSkill;
import com.jz.jeremistensura.skill.TranscendenceSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ResistSkill.class, remap = false)
public abstract class CosmicAuraResistanceMixin {
    @Inject(method = "onBeingDamaged", at = @At("HEAD"), cancellable = true)
    private void jeremisTensura$allowCosmicAuraHit(ManasSkillInstance instance, LivingEntity victim,
                                                   DamageSource source, float amount,
                                                   CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not a ResistSkill at
        // compile time, while at runtime this is the target instance.
        ResistSkill self = (ResistSkill) (Object) this;
        // Returning without touching cir lets the original method run unchanged; the pattern also
        // binds the attacker used below.
        if (!(source.getEntity() instanceof ServerPlayer attacker)
                || !self.isDamageResisted(victim, source, instance)) {
            return;
        }
        // Transcendence only counts against the physical attack resistance or nullification
        // skills.
        boolean transcendence = TranscendenceSkill.resistanceBypassActive(attacker) && isPhysicalAttackDefense(instance);
        // Cosmic Aura only matters for Mob victims, so other living entities keep their normal
        // resistance.
        boolean cosmicAura = victim instanceof Mob && CosmicAuraSkill.activeMasteredAura(attacker).isPresent();
        if (!transcendence && !cosmicAura) {
            return;
        }
        // Transcendence marks the hit as spiritual damage.
        if (transcendence && source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setSpiritual();
        }
        // Cancels the original method so its own result for this hit is never computed.
        cir.setReturnValue(true);
    }

    @Inject(method = "onTakenDamage", at = @At("HEAD"), cancellable = true)
    private void jeremisTensura$applyCosmicAuraResistance(ManasSkillInstance instance, LivingEntity victim,
                                                          DamageSource source, Changeable<Float> amount,
                                                          CallbackInfoReturnable<Boolean> cir) {
        ResistSkill self = (ResistSkill) (Object) this;
        if (!(source.getEntity() instanceof ServerPlayer attacker)
                || !self.isDamageResisted(victim, source, instance)) {
            return;
        }
        boolean transcendence = TranscendenceSkill.resistanceBypassActive(attacker) && isPhysicalAttackDefense(instance);
        boolean cosmicAura = victim instanceof Mob && CosmicAuraSkill.activeMasteredAura(attacker).isPresent();
        if (!transcendence && !cosmicAura) {
            return;
        }
        // For nullification skills the amount is still scaled by the configured multiplier when
        // Transcendence applies or the aura is not overwhelming. For example, a multiplier of 0.5
        // turns 20 damage into 10. Resistance-type skills, or an overwhelming aura, leave the
        // amount unchanged.
        if (self.getResistType() == ResistSkill.ResistType.NULLIFICATION &&
                (transcendence || !CosmicAuraSkill.overwhelming(attacker, victim))) {
            amount.set(amount.get() * (float) ResistSkill.CONFIG.resistanceDamageMultiplier);
        }
        cir.setReturnValue(true);
    }

    /**
     * Matches on the id path alone, so the namespace is ignored. A null instance or id gives
     * false.
     */
    private static boolean isPhysicalAttackDefense(ManasSkillInstance instance) {
        if (instance == null || instance.getSkillId() == null) {
            return false;
        }
        String path = instance.getSkillId().getPath();
        return path.equals("physical_attack_resistance") || path.equals("physical_attack_nullification");
    }
}
