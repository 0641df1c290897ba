package com.jz.jeremistensura.skill;

import net.minecraft.resources.ResourceLocation;

/** Disaster of Floods: Beast Tamer's Ultimate, with tripled beast growth (doubling their max HP) and a larger storage. */
public final class DisasterOfFloodsSkill extends BeastTamerSkill {
    public DisasterOfFloodsSkill() {
        super(SkillType.ULTIMATE, 3.0D, 12);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/disaster_of_floods.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }
}
