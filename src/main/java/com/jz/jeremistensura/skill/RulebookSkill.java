/*
 * Rulebook skill with three modes (write, apply, list). Every press goes to RuleManager.activate,
 * and a successful use earns one mastery point. Subclasses change the mode-key prefix through
 * modePrefix and the authority flag through law, which is passed to RuleManager on each press. The
 * press that first reaches mastery also runs an immediate custom-evolution check.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.rule.RuleManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Rulebook: writes, applies, lists and revokes rules; RuleManager keeps the rules, punishments and counters. */
public class RulebookSkill extends Skill {
    /**
     * Mode indices read by getModeId. Index 3 is defined by TheLawLordOfCommandmentsSkill, which
     * reports four modes.
     */
    public static final int MODE_WRITE = 0;
    public static final int MODE_APPLY = 1;
    public static final int MODE_LIST = 2;

    public RulebookSkill() {
        this(SkillType.UNIQUE);
    }

    protected RulebookSkill(SkillType type) {
        super(type);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/rulebook.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 150_000.0D;
    }

    /**
     * Using any mode costs no magicules; only acquiring the skill has a cost.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The key is the prefix plus a mode suffix. Mode 1 on this class gives
        // "rulebook.apply_rule", and mode 3 on the Law subclass gives
        // "the_law.simple_commandment". Mode 0 and any unmatched index fall through to write_rule.
        return modePrefix() + switch (mode) {
            case MODE_APPLY -> ".apply_rule";
            case MODE_LIST -> ".rule_list";
            case TheLawLordOfCommandmentsSkill.MODE_SIMPLE_COMMANDMENT -> ".simple_commandment";
            default -> ".write_rule";
        };
    }

    protected String modePrefix() {
        return "rulebook";
    }

    protected boolean law() {
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only server players act, and a press that NewSkillSupport.justSwitched reports is
        // dropped.
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        if (RuleManager.activate(player, instance, mode, law())) {
            // Mastery is read before and after adding the point, so the evolution check runs only
            // on the press that crosses into mastered, not on every later press.
            boolean before = instance.isMastered(player);
            instance.addMasteryPoint(player);
            instance.markDirty();
            if (!before && instance.isMastered(player)) JeremisTensuraEvents.checkCustomEvolutionNow(player);
        }
    }
}
