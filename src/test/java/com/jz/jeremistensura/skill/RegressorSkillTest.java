/*
 * Runs Regressor through one Host.run script. It is refused until a Constellation contract is
 * offered and accepted. Its combat modes then spend MP and toggle on and off, and a death choice
 * left unanswered expires into a normal death.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class RegressorSkillTest {
    @Test
    void regressorNeedsAContractItsCombatModesCostAndToggleAndAnUnansweredDeathChoiceExpires() {
        // Modes 4 and 6 are pressed twice each so the transcript shows both ON and OFF; tick 1201
        // outlasts the death choice.
        String out = Host.run("learn regressor", "tick 2", "press regressor 2", "/jeremistensura admin StartPaidService",
                "/jeremistensura admin offer oldest_dream_regressor Player", "/jeremistensura contract accept", "close",
                "press regressor 2", "ep 1000000", "press regressor 2", "press regressor 2", "press regressor 3", "status",
                "press regressor 4", "press regressor 4", "press regressor 6", "tick 20", "status", "press regressor 6", "die",
                "tick 1201");
        for (String text : new String[] {"Regressor requires a valid Constellation contract.",
                "You have not learned jeremis_tensura:regressor.", "Not enough MP for Splitting the Sky Energy.",
                "Splitting the Sky Energy: ON", "Regressor is on cooldown (60s).", "Red Phoenix Shunpo: next hit is guaranteed.",
                "MP 400000/500000", "(id 1): health 20.0/20.0 at 0.5 64.0 30.5", "Air Steps: ON", "Air Steps: OFF",
                "Life Lived to the Fullest: ON", "effect.minecraft.strength 5 (40), effect.minecraft.resistance 3 (40)",
                "Life Lived to the Fullest: OFF", "Choose a worldline, or refuse to die normally",
                "Regression choice expired. You will die normally.\nPlayer died"}) {
            // The failure message carries the whole transcript so it shows what printed instead.
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
    }
}
