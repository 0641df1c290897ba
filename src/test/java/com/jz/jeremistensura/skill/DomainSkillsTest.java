/*
 * Checks Domain skills granted by admin commands: opening Empty Domain by holding the key, its
 * costs and cooldowns, and an advanced Domain whose form follows the cursed energy type that was
 * set.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DomainSkillsTest {
    @Test
    void emptyDomainOpensAfterAThreeSecondHoldAndIsDismissed() {
        // At 20 ticks a second, the 65-tick wait covers the three-second hold.
        String out = Host.run("ep 400000", "/jeremistensura admin domain grant Player empty", "tick 5",
                "hold empty_domain", "tick 65", "status", "press empty_domain", "press empty_domain");
        assertTrue(out.contains("Opening Empty Domain: 3.0/3.0s"), out);
        assertTrue(out.contains("[title] EMPTY DOMAIN\n[subtitle] The barrier is complete."), out);
        // Opening it spends half of the 200000 maximum that 400000 EP gives.
        assertTrue(out.contains("MP 100000/200000"), out);
        assertTrue(out.contains("Empty Domain is on cooldown (240s)."), out);
        assertTrue(out.contains("Empty Domain ended: dismissed by caster"), out);
    }

    @Test
    void emptyDomainRefusesWithoutMagiculesAndAnInterruptedChannelCostsThirtySeconds() {
        // The first hold is refused at 100000 EP. The second is released after 20 ticks, one
        // second, and the next hold hits the 30s penalty.
        String out = Host.run("ep 100000", "/jeremistensura admin domain grant Player empty", "tick 5",
                "hold empty_domain", "ep 400000", "hold empty_domain", "tick 20", "release empty_domain", "hold empty_domain");
        assertTrue(out.contains("You do not have enough Magicules to open this Domain."), out);
        assertTrue(out.contains("Domain activation interrupted."), out);
        assertTrue(out.contains("Empty Domain is on cooldown (30s)."), out);
    }

    @Test
    void advancedDomainFollowsTheCursedEnergyTypeAndItsTechniqueNeedsTheDomain() {
        String out = Host.run("ep 2000000", "/jeremistensura admin domain cursedenergy set Player blazing",
                "/jeremistensura admin domain grant Player advanced", "spawn villager", "tick 5", "press advanced_domain 1",
                "hold advanced_domain", "tick 65", "press advanced_domain 1", "press advanced_domain 1", "status");
        // Blazing cursed energy yields the Domain named Cinder Cathedral.
        assertTrue(out.contains("Administrator granted Cinder Cathedral."), out);
        assertTrue(out.contains("Your advanced Domain must be active."), out);
        assertTrue(out.contains("[title] CINDER CATHEDRAL"), out);
        assertTrue(out.contains("Domain technique cooldown: 5s"), out);
        // Opening costs 200000 of 1000000 MP. The one technique press that lands takes 8 of the
        // villager's 20 health.
        assertTrue(out.contains("MP 800000/1000000"), out);
        assertTrue(out.contains("villager (id 2): health 12.0/20.0"), out);
    }
}
