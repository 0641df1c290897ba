/*
 * Reuses its parent's Domain skill but takes the Domain type from DomainManager.advancedType and
 * adds a second mode that runs DomainManager.useAdvancedTechnique on the server. Mode 0 and
 * everything else fall through to the parent.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/** Advanced Domain: the Domain of the user's Cursed Energy type (mode 0) and its technique (mode 1). */
public final class AdvancedDomainSkill extends EmptyDomainSkill {
    @Override
    protected DomainManager.DomainType domainType(LivingEntity entity) {
        return DomainManager.advancedType(entity);
    }

    @Override
    protected String idPath() {
        return "advanced_domain";
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps in both directions over the two modes: going forward from 1 gives floorMod(2, 2) =
        // 0, and going back from 0 gives floorMod(-1, 2) = 1, where a plain % would give -1.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 2);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == 1 ? "advanced_domain.technique" : super.getModeId(instance, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode == 1 && !entity.level().isClientSide()) DomainManager.useAdvancedTechnique(entity);
        else super.onPressed(instance, entity, heldTicks, mode);
    }
}
