/*
 * Sets a player's Cursed Energy type by admin command and checks that the name is matched
 * regardless of case, that an unknown name is refused without changing the type, and that the
 * status line names the matching Advanced Domain.
 */
package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class CursedEnergyTypeTest {
    @Test
    void typesParseWhateverTheCaseRefuseUnknownNamesAndNameTheirDomain() {
        // "BLAZING" is accepted and shown as Blazing, and the final get proves that the refused
        // "fiery" left Blazing in place.
        String out = Host.run("/jeremistensura admin domain cursedenergy get",
                "/jeremistensura admin domain cursedenergy set Player BLAZING", "/jeremistensura domain status",
                "/jeremistensura admin domain cursedenergy set Player fiery", "/jeremistensura admin domain cursedenergy get");
        for (String text : new String[] {"Player has Neutral Cursed Energy.", "Cursed Energy set to Blazing.",
                "Cursed Energy: Blazing | Advanced Domain: Cinder Cathedral", "Unknown Cursed Energy type: fiery",
                "Player has Blazing Cursed Energy."}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
    }
}
