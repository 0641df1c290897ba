/*
 * Checks that each cosmic side holds only its own aura. The aura marks a nearby villager with fear
 * or insanity while Magicules last.
 */
package com.jz.jeremistensura.starstream;

import static com.jz.jeremistensura.starstream.CosmicAwakeningTest.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CosmicAuraTest {
    @Test
    void eachSideHoldsOnlyItsOwnAuraWhichFrightensWeakerCreaturesWhileMagiculesLast() {
        String out = Host.run("/tensura edit forceevo Player constellation", "ep 1000000", "spawn villager",
                "hold constellation_aura", "tick 45", "status", "release constellation_aura",
                "/tensura edit forceevo Player demonKing", "hold constellation_aura", "ep 10", "hold demon_king_aura",
                "tick 45", "status", "ep 1000000", "hold demon_king_aura", "tick 40", "status");
        has(out, "Constellation Aura power: 100%", "You have not learned jeremis_tensura:constellation_aura.",
                "Demon King Aura power: 100%");
        // Collects each villager status line in order, so the three statuses give entries 0, 1 and
        // 2.
        List<String> villager = Pattern.compile("villager \\(id \\d+\\): [^\\n]*").matcher(out).results()
                .map(match -> match.group()).toList();
        // The Constellation Aura brings fear but not insanity.
        assertTrue(villager.get(0).contains("effect.tensura.fear") && !villager.get(0).contains("insanity"), out);
        // With ep 10 the Demon King Aura causes no insanity; after ep 1000000 it does.
        assertTrue(!villager.get(1).contains("insanity") && villager.get(2).contains("effect.tensura.insanity"), out);
    }
}
