/*
 * Evolves Chronos and uses its time techniques on a direwolf. A second run checks its Time Stop
 * against an active acceleration.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class TheWorldOverHeavenKingOfTemporalDominionSkillTest {
    private static final String OVER_HEAVEN = "the_world_over_heaven_king_of_temporal_dominion";

    @Test
    void masteredChronosEvolvesAndItsTechniquesHoldTimeAtAuthorityThree() {
        // The attack during the freeze leaves the wolf at 20.0. Only after tick 300 does status
        // show 17.0. The final mode 2 returns to the stored moment.
        String out = Host.run("ep 100000000", "learn chronos_lord_of_stopped_time", "mastery chronos_lord_of_stopped_time",
                "ep 90000000", "tick 5", WOLF, "press " + OVER_HEAVEN + " 1", "attack", "press " + OVER_HEAVEN + " 4",
                "status", "sneak on", "press " + OVER_HEAVEN + " 2", "sneak off", "press " + OVER_HEAVEN + " 3",
                "status", "tick 300", "status", "press " + OVER_HEAVEN + " 2");
        sees(out, "Chronos evolved into The World Over Heaven, King of Temporal Dominion.",
                "entity.tensura.direwolf is frozen for 15 seconds.", "direwolf (id 2): health 20.0/20.0",
                "This moment is stored.", "Time Beyond Time.", "effect.minecraft.resistance 2 (200)",
                "direwolf (id 2): health 17.0/20.0", "You return to the stored moment.");
    }

    @Test
    void itsTimeStopEndsWeakerAccelerationAndLastsFifteenSeconds() {
        // Acceleration is toggled on before the Time Stop, and the stronger stop ends it.
        // Acceleration mode 2 then finds no weaker stopped time.
        String out = Host.run("ep 100000000", "learn made_in_heaven_lord_of_acceleration",
                "toggle made_in_heaven_lord_of_acceleration", "learn " + OVER_HEAVEN, "tick 20",
                "press " + OVER_HEAVEN, "tick 20", "status", "press made_in_heaven_lord_of_acceleration 2");
        sees(out, "A stronger Time Stop forced your acceleration to end.", "Time has stopped (15s).",
                "day time 120", "No weaker stopped time holds you.");
    }
}
