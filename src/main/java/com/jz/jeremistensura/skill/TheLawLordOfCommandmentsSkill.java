package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.resources.ResourceLocation;

/**
 * The Law, Lord of Commandments: the Rulebook with more commandments, longer range and more authority (RuleManager
 * reads {@link #law()}), plus the Simple Commandment preset Mend Your Wounds.
 */
public final class TheLawLordOfCommandmentsSkill extends RulebookSkill {
    public static final int MODE_SIMPLE_COMMANDMENT = 3;

    public TheLawLordOfCommandmentsSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/the_law_lord_of_commandments.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 3_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    protected String modePrefix() {
        return "the_law";
    }

    @Override
    protected boolean law() {
        return true;
    }
}
