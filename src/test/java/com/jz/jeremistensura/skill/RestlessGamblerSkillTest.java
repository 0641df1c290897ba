/*
 * Builds Restless Gambler fights with the gamble helper and checks the Fever they earn and what
 * each spend prints or refuses.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.WOLF;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class RestlessGamblerSkillTest {
    /**
     * Presses all four modes while Fever is 0 to collect their refusals, sends WOLF twice, attacks
     * the given number of times 11 ticks apart, then appends the extra lines.
     */
    private static String gamble(int attacks, String... then) {
        List<String> lines = new ArrayList<>(List.of("learn restless_gambler", "tick 5", "press restless_gambler",
                "press restless_gambler 1", "press restless_gambler 2", "press restless_gambler 3", WOLF, WOLF));
        for (int i = 0; i < attacks; i++) Collections.addAll(lines, "attack", "tick 11");
        Collections.addAll(lines, then);
        return Host.run(lines.toArray(String[]::new));
    }

    @Test
    void feverFromTheFightOpensIdleDeathGambleWhenMagiculesSuffice() {
        String out = gamble(18, "press restless_gambler 3", "ep 1000000", "press restless_gambler 3", "tick 200");
        // 18 attacks give 54 Fever, 3 each, above the 50 that mode 3 needs. It still fails until
        // ep 1000000 supplies the MP.
        sees(out, "Not enough Fever (0/25).", "Not enough Fever (0/15).", "Not enough Fever (0/20).",
                "Idle Death Gamble needs 50 Fever.", "Fever 54/100",
                "You do not have enough Magicules to open this Domain.", "DOMAIN EXPANSION",
                "Idle Death Gamble: the reels spin across 25 blocks.");
    }

    @Test
    void smallerSpendsPayOutTheirOwnEffects() {
        String out = gamble(9, "press restless_gambler 1", "press restless_gambler 1", "press restless_gambler 2",
                "status");
        // 9 attacks give 27 Fever; the 12 in the last refusal is 27 minus the 15 that mode 1's own
        // refusal names.
        sees(out, "Fever 27/100", "The shutters slam down.", "Restless Gambler is on cooldown (10s).",
                "effect.minecraft.resistance 4 (60)", "Not enough Fever (12/20).");
    }
}
