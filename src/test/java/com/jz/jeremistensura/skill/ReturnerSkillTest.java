/*
 * Presses every Returner mode for a player with no Returner progression and checks the menu or
 * refusal each one reaches.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ReturnerSkillTest {
    @Test
    void eachModeReachesTheReturnerManager() {
        // The plain press and modes 1 to 4 are presses; mode 5 is held for 20 ticks and ends with
        // its channel interrupted.
        String out = Host.run("learn returner", "tick 5", "press returner", "press returner 1", "press returner 2",
                "press returner 3", "press returner 4", "hold returner 5", "tick 20");
        sees(out, "[Menu] Returner Status", "Subspace is unavailable outside Returner progression.", "[Menu] Holy Weapon",
                "There are no remaining seals that a question can break.",
                "Summon Holy Weapon unlocks after 5 seals are broken.",
                "Return can only be invoked after completing the Otherworld campaign.", "Return channel interrupted.");
    }
}
