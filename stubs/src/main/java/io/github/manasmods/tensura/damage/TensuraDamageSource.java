// Stand-in for Tensura's TensuraDamageSource, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

/** What Tensura adds to a damage source: the ability behind it, spiritual damage and bypass levels. */
public interface TensuraDamageSource {
    ManasSkillInstance tensura$getAbilityInstance();

    boolean tensura$isSpiritual();

    void tensura$setSpiritual();

    float tensura$getResistanceBypassLevel();

    void tensura$setResistanceBypassLevel(float level);

    float tensura$getBarrierBypassLevel();

    void tensura$setBarrierBypassLevel(float level);

    boolean tensura$isDodgeBypass();

    void tensura$setDodgeBypass();
}
