/*
 * Reuses the inherited Equivalent Exchange behaviour under the Ultimate skill type, overriding
 * only the lord flag the parent consults, the icon, a zero acquiring cost and a 1,000 mastery cap.
 */
package com.jz.jeremistensura.skill;

import net.minecraft.resources.ResourceLocation;

/** Janus, Lord of Exchange: Equivalent Exchange with wider authority (reach, cost, cooldown, Ultimate abilities). */
public final class JanusLordOfExchangeSkill extends EquivalentExchangeSkill {
    public JanusLordOfExchangeSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    protected boolean lord() {
        return true;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/janus_lord_of_exchange.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }
}
