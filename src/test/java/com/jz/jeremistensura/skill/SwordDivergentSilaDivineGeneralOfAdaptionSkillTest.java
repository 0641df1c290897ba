/*
 * Evolves a mastered Adaptor and tries each mode of the evolved skill. It then attacks a direwolf
 * until the wheel adapts to it.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class SwordDivergentSilaDivineGeneralOfAdaptionSkillTest {
    private static final String SILA = "sword_divergent_sila_divine_general_of_adaption";

    @Test
    void masteredAdaptorEvolvesAndTheWheelAdaptsToWhatItAttacks() {
        // With sneak on, mode 3 stores the current adaptations; with sneak off, it restores the
        // Archive loadout for 60 seconds.
        String out = Host.run("ep 1000000", "learn adaptor", "mastery adaptor", "ep 3000000", "awaken demonlord",
                "ep 3000001", "tick 5", WOLF, "press " + SILA + " 2", "sneak on", "press " + SILA + " 3", "sneak off",
                "press " + SILA + " 3", "press " + SILA + " 1", "attack", "tick 11", "attack", "tick 11", "attack",
                "tick 11", "attack", "tick 11", "attack", "status");
        // The recorded health falls from 20.0 to 17.0, 15.5 and then 14.0, so hits drop from 3 to
        // 1.5 as the wheel adapts.
        sees(out, "Adaptor evolved into Sword Divergent Sila Divine General of Adaption.",
                "Defense Mode: the wheel turns toward survival.", "effect.minecraft.resistance 2",
                "Current adaptations stored in the Archive.", "Archive loadout restored for 60 seconds (0 adaptations).",
                "[Menu] Adaptation Management", "Wheel: entity.tensura.direwolf 3/4",
                "The wheel has adapted to entity.tensura.direwolf.", "Attacked entity.tensura.direwolf (health 17.0/20.0)",
                "Attacked entity.tensura.direwolf (health 15.5/20.0)", "direwolf (id 2): health 14.0/20.0");
    }
}
