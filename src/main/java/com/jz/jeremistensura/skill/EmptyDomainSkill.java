/*
 * Extra skill that forwards a single hold-to-use mode to DomainManager. domainType and idPath act
 * as hooks, so subclasses reuse the whole flow for other Domains with their own icon and mode id.
 * Press, hold and release each call DomainManager on the server side only. Learning validates the
 * Domain, and the cooldown is bypassed while the skill's own Domain is active.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Empty Domain: a learnable Domain whose cost, duration, cooldown and mastery all live in DomainManager. */
public class EmptyDomainSkill extends Skill {
    public EmptyDomainSkill() {
        super(SkillType.EXTRA);
    }

    /**
     * Receives the user, so an override may pick the Domain per entity; every DomainManager call
     * in this class goes through it.
     */
    protected DomainManager.DomainType domainType(LivingEntity entity) {
        return DomainManager.DomainType.EMPTY;
    }

    /**
     * Feeds both the icon path textures/skill/extra/<path>.png and the mode id <path>.domain.
     */
    protected String idPath() {
        return "empty_domain";
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/extra/" + idPath() + ".png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == 0 ? idPath() + ".domain" : super.getModeId(instance, mode);
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 72,000 ticks is an hour at 20 ticks per second.
        return 72000;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // While this Domain is active, a press goes through despite the cooldown, so DomainManager
        // still receives presses for a running Domain.
        return mode == 0 && DomainManager.isDomainActive(entity, domainType(entity));
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Validation runs after super's learn logic.
        DomainManager.validateLearnedDomain(instance, entity, domainType(entity));
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Acts only for mode 0 and only on the server.
        if (mode == 0 && !entity.level().isClientSide()) DomainManager.onDomainPressed(entity, domainType(entity));
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The result of holdDomain is returned unchanged; the client side always gets false.
        return mode == 0 && !entity.level().isClientSide()
                && DomainManager.holdDomain(instance, entity, domainType(entity), heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        // heldTicks is passed on, so DomainManager knows how long the hold lasted.
        if (mode == 0 && !entity.level().isClientSide()) DomainManager.releaseDomain(entity, domainType(entity), heldTicks);
    }
}
