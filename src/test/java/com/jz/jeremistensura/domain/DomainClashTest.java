/*
 * Puts two players holding Empty Domain in one spot and opens both domains together. It then
 * checks what a third caster, a tie, and one caster logging out do to the resulting clash.
 */
package com.jz.jeremistensura.domain;

import static com.jz.jeremistensura.domain.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DomainClashTest {
    /**
     * Shared opening: Bob joins, both players get 400000 EP and the empty domain, five ticks pass,
     * and each holds empty_domain.
     */
    private static final String[] TWO_CASTERS = {"join Bob", "ep 400000", "as Bob ep 400000",
            "/jeremistensura admin domain grant Player empty", "/jeremistensura admin domain grant Bob empty", "tick 5",
            "hold empty_domain", "as Bob hold empty_domain"};

    @Test
    void domainsOpenedTogetherClashSealOutAThirdCasterAndCollapseOnATie() {
        // Carl's domain is turned away because a two-person clash is already sealed. After the
        // waits, the clash enters sudden death and collapses with both barriers broken.
        String out = Host.run(with("join Carl", "as Carl ep 400000", "/jeremistensura admin domain grant Carl empty",
                "as Carl hold empty_domain", "tick 100", "status", "tick 300", "/jeremistensura domain status"));
        has(out, "[Bob] [title] DOMAIN CLASH\n[Bob] [subtitle] Prove whose barrier is stronger.",
                "[Carl] [action bar] A two-person Domain Clash is already sealed here.",
                "Skills are disabled during the Domain Clash.", "Player (id 1): health 20.0/20.0 at 4.5 64.0 0.5",
                "Domain Clash sudden death: first hit wins.", "[title] CLASH COLLAPSED\n[subtitle] Both barriers broke.",
                "Burnout: 11s");
    }

    @Test
    void theCasterLeftInAClashWinsItWhenTheOtherLeaves() {
        // Once Bob logs out, Player's barrier completes and is counted as an Empty Domain use.
        String out = Host.run(with("tick 20", "as Bob logout", "/jeremistensura domain status"));
        has(out, "[title] EMPTY DOMAIN\n[subtitle] The barrier is complete.\n[Host] Bob left the game",
                "Empty uses: 1", "Active: Empty Domain | ");
    }

    /**
     * Returns TWO_CASTERS followed by the given lines. copyOf pads the new array with nulls, which
     * arraycopy then overwrites, so the shared array is left as it was.
     */
    private static String[] with(String... then) {
        String[] lines = java.util.Arrays.copyOf(TWO_CASTERS, TWO_CASTERS.length + then.length);
        System.arraycopy(then, 0, lines, TWO_CASTERS.length, then.length);
        return lines;
    }
}
