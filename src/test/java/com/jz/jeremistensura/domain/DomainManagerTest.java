/*
 * Drives domain progress and the admin domain commands through the host. One test awakens cursed
 * energy through a race, adds progress until both domains are learned and mastered, then changes
 * the energy type and finds the Advanced Domain gone. The other sends commands that each hit one
 * refusal.
 */
package com.jz.jeremistensura.domain;

import static com.jz.jeremistensura.domain.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DomainManagerTest {
    /**
     * Progress type and amount are appended to this prefix.
     */
    private static final String ADD = "/jeremistensura admin domain progress add Player ";

    @Test
    void aRaceAwakensCursedEnergyAndProgressUnlocksThenMastersBothDomainsUntilTheTypeChanges() {
        // empty_uses is added in two steps, 499 and then 1. After the status check, the switch to
        // storm energy leaves the final advanced_domain press refused as unlearned.
        String out = Host.run("race player", "tick 25", "/jeremistensura admin domain cursedenergy set Player blazing",
                "ep 800000", ADD + "s_plus_scenarios 5", ADD + "empty_uses 499", ADD + "empty_uses 1",
                ADD + "blazing_damage 250000", ADD + "blazing_kills 100", ADD + "advanced_uses 25", "/jeremistensura domain status",
                "/jeremistensura admin domain cursedenergy set Player storm", "tick 5", "press advanced_domain");
        has(out, "Cursed Energy awakened: ", "You learned Empty Domain.", "empty_uses +499.0\nAdded",
                "Empty Domain has been mastered.", "You learned Cinder Cathedral.", "Cinder Cathedral has been mastered.",
                "Completed S-grade-or-higher scenarios: 5/5", "Advanced uses: 25 | Clash wins: 0",
                "You have not learned jeremis_tensura:advanced_domain.");
    }

    @Test
    void domainCommandsRefuseWhatTheRulesDoNotAllow() {
        // Each step aims at one refusal: dismissing with no domain, granting advanced with neutral
        // energy, an unknown domain name and an unknown progress type, and Deadly Sentencing cast
        // at a villager with no crimes. The final recheck reports the EP requirement.
        String out = Host.run("/jeremistensura domain dismiss", "/jeremistensura admin domain grant Player advanced",
                "/jeremistensura admin domain grant Player wrong", ADD + "bogus 3", "ep 1000000", "learn deadly_sentencing",
                "tick 5", "spawn villager", "press deadly_sentencing 1", "tick 100", "/jeremistensura admin domain recheck Player");
        has(out, "You do not have an active Domain.", "Neutral Cursed Energy has no Advanced Domain.",
                "Could not grant Domain 'wrong'. Use empty or advanced.", "Unknown Domain progress type: bogus",
                "[JUDGEMAN] No valid recorded or current crimes exist. The Domain collapses.",
                "Deadly Sentencing ended: dismissed by caster", "Empty Domain requirements: EP 1000000/250000");
    }
}
