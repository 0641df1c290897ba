package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The World Over Heaven: Chronos's techniques with Time Stop at authority 3, which also ends Heavenly Acceleration
 * and Made in Heaven (TemporalStasisManager.start cancels every weaker acceleration).
 */
public final class TheWorldOverHeavenKingOfTemporalDominionSkill extends ChronosLordOfStoppedTimeSkill {
    public TheWorldOverHeavenKingOfTemporalDominionSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    protected String modePrefix() {
        return "the_world_over_heaven";
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                "textures/skill/ultimate/the_world_over_heaven_king_of_temporal_dominion.png");
    }

    @Override
    public int getMaxMastery() {
        return 2_000;
    }

    @Override
    protected int authority() {
        return 3;
    }

    @Override
    protected int stopSeconds(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) ? 20 : 15;
    }
}
