package com.jz.jeremistensura.skill;

import net.minecraft.resources.ResourceLocation;

/**
 * Sovereign of the False Crown: Prideful Mirrage's falsehoods made authoritative. Doubled barriers and survival,
 * doubles that blind onlookers, and Stubborn Pride rolled with advantage. Toggled, it draws aggro (events).
 */
public final class SovereignOfTheFalseCrownSkill extends PridefulMirrageSkill {
    public SovereignOfTheFalseCrownSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/sovereign_of_the_false_crown.png");
    }

    @Override
    protected String modePrefix() {
        return "sovereign_of_the_false_crown";
    }

    @Override
    protected int power() {
        return 2;
    }
}
