/*
 * Runs scripted host sessions for Return by Death and checks the transcript through
 * SkillHostChecks. Every expectation is a substring of what the player saw.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.PAID;
import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.neverSees;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ReturnByDeathSkillTest {
    @Test
    void aDeathReturnsToTheSavePointAndAnAdministratorReleasesTheAuthority() {
        // The acceleration press and 40 ticks leave the player at z 150.5 in the first status.
        // After the death they are back at z 0.5 with full health.
        String out = Host.run(PAID, "ep 100000000", "learn return_by_death", "tick 60",
                "learn new_heaven_king_of_universal_acceleration", "tick 5",
                "press new_heaven_king_of_universal_acceleration", "tick 40", "status", "die", "status",
                "press return_by_death 1", "/jeremistensura admin returnbydeath release",
                "/jeremistensura admin returnbydeath release", "press return_by_death");
        // The second admin release finds no owner. The final press shows that the release also
        // took the skill away.
        sees(out, "Player (id 1): health 20.0/20.0 at 0.5 64.0 150.5", "You died... and returned.",
                "Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5", "Return by Death is not ready (200s).",
                "Released Return by Death from ", "Return by Death has no owner in this world.",
                "You have not learned jeremis_tensura:return_by_death.");
        // A death that Return by Death catches never prints the ordinary death line.
        neverSees(out, "Player died");
    }

    @Test
    void itsCooldownOutlastsARelogAndARealDeath() {
        // The first die triggers the return and starts the cooldown. The relog must not clear it,
        // so the second die, still in cooldown, is a real death.
        String out = Host.run(PAID, "learn return_by_death", "tick 30", "die", "logout", "login",
                "press return_by_death 1", "tick 70", "die", "press return_by_death 1");
        // 70 ticks are 3.5 seconds at 20 ticks per second, which takes the 200-second cooldown
        // down to the 196 shown.
        sees(out, "You died... and returned.", "Return by Death is not ready (200s).", "Player died (genericKill)",
                "Return by Death is not ready (196s).");
        neverSees(out, "You force your return.");
    }

    @Test
    void invisibleProvidenceOpensAtMasteryAndTheSecretStaysUnspoken() {
        // Mode 2 is refused before "mastery" and works after it, on the spawned direwolf.
        String out = Host.run(PAID, "ep 100000000", "learn return_by_death", "tick 5", "press return_by_death 2",
                "press return_by_death", "mastery return_by_death", "tick 5", WOLF, "press return_by_death 2",
                "press return_by_death 3", "status", "hold return_by_death 4", "tick 400", "status",
                "chat I died and came back", "chat hello there");
        sees(out, "Mode 2 does not exist for Return By Death.", "The Witch's Scent clings to you.",
                "An invisible hand seizes entity.tensura.direwolf.",
                "direwolf (id 2): health 17.0/20.0 at 0.5 64.0 2.5, effect.minecraft.slowness 10",
                "Hold your gaze on entity.tensura.direwolf for 20 seconds.",
                "A black hand closes around your heart. The secret stays unspoken.", "<Player> hello there");
        // Only the text after the last status is searched, so after "tick 400" (20 seconds of held
        // gaze) the direwolf must be gone.
        neverSees(out.substring(out.lastIndexOf("> status")), "direwolf");
        // The chat line that would reveal the secret is suppressed, while ordinary chat gets
        // through.
        neverSees(out, "<Player> I died");
    }
}
