/*
 * Tests the Adaptor skill through Host.run. It covers how Survivor becomes Adaptor, adapting to
 * repeated damage, deleting an adaptation from its menu, and the conditions for evolution.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class AdaptorSkillTest {
    @Test
    void masteredSurvivorBecomesAdaptorWhichAdaptsToRepeatedDamage() {
        // Mastered Survivor plus a resistance and 100 EP turns into Adaptor, after which both
        // source skills can no longer be forgotten. Five 2-damage hits from the villager build the
        // adaptation before the 4-damage hit.
        String out = Host.run("learn tensura:survivor", "learn tensura:water_attack_resistance", "mastery tensura:survivor",
                "ep 100", "forget tensura:survivor", "forget tensura:water_attack_resistance", "spawn villager",
                "hurt 2", "tick 10", "hurt 2", "tick 10", "hurt 2", "tick 10", "hurt 2", "tick 10", "hurt 2", "tick 10",
                "hurt 4", "press adaptor 0", "tick 5", "press adaptor 1", "click 0",
                "learn tensura:spiritual_attack_nullification", "tick 20");
        assertTrue(out.contains("Survivor → Adaptor"), out);
        assertTrue(out.contains("Could not forget tensura:survivor."), out);
        assertTrue(out.contains("Could not forget tensura:water_attack_resistance."), out);
        // After the adaptation, the villager's hit leaves the player at 10.0 of 20.0 health.
        assertTrue(out.contains("Adapted to mob.\n[Host] entity.minecraft.villager hit Player (health 10.0/20.0)"), out);
        assertTrue(out.contains("hit Player (health 8.0/20.0)"), out);
        assertTrue(out.contains("Adaptations: mob (299s)"), out);
        // click 0 deletes the one adaptation, so the management menu is left with no entries under
        // Stored adaptations.
        assertTrue(out.contains("  0. mob - Adapted, 299s left. Click to delete.\n> click 0\n[Menu] Adaptation Management\n"
                + "  Stored adaptations\n>"), out);
        assertTrue(out.contains("A Resistance dissolved into adaptation."), out);
    }

    @Test
    void adaptorEvolvesOnlyWhenMasteredWithEnoughEpAsATrueDemonLord() {
        // An awakened hero never evolves Adaptor, even when it is mastered and has more than
        // 3000000 EP.
        String out = Host.run("learn adaptor", "awaken hero", "ep 3000000", "ep 3000001", "mastery adaptor", "ep 3000002");
        assertFalse(out.contains("Adaptor evolved"), out);
        out = Host.run("learn adaptor", "mastery adaptor", "awaken demonlord", "ep 1900000", "ep 2000000");
        // As a demon lord with mastery, 1900000 EP is not enough. The evolution message must come
        // after the ep 2000000 command.
        assertTrue(out.indexOf("Adaptor evolved into Sword Divergent Sila Divine General of Adaption.") > out.indexOf("> ep 2000000"), out);
    }
}
