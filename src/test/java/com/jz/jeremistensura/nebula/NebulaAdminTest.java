/*
 * Runs the operator nebula subcommands in one session against Star Hall, led by Player, and checks
 * the reply to each.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.nebula.PaidServiceTest.has;

import com.jz.jeremistensura.Host;
import org.junit.jupiter.api.Test;

class NebulaAdminTest {
    @Test
    void operatorNebulaCommandsEditAndDeleteANebula() {
        String a = "/jeremistensura admin nebula ";
        // Order matters here. The second relocate is refused because the first already moved the
        // base to the nether, which is why info and home later report Nebula-Nether. The war of SH
        // against itself fails on the shared-dimension rule.
        String out = Host.run(a + "create \"Star Hall\" SH Player", a + "create \"Bad|Name\" BN Player",
                a + "rename SH \"Sky Hall\"", a + "addmember SH Player", a + "removemember SH Player", a + "setleader SH Player",
                a + "prestige add SH 3000", a + "prestige set SH 10", a + "level set SH 4", a + "treasury add SH 777",
                a + "war start SH SH", a + "war stop SH", a + "relocate SH earth nether", a + "relocate SH earth nether",
                a + "repair", a + "config reload", "/nebula info \"Sky Hall\"", "/nebula home", a + "delete Nope",
                a + "delete SH", "/nebula list");
        // Prestige reads 3000 after add, then 10 after set, so set replaces the value rather than
        // adding to it.
        has(out, "Nebula names must be 1-32 characters.", "Renamed to Sky Hall.", "That player already belongs to a Nebula.",
                "Not a removable member", "Player now leads Sky Hall.", "Prestige is now 3000.", "Prestige is now 10.",
                "Sky Hall is now Level 4.", "Treasury: 777 Coins.", "Both Nebulas need a shared base dimension",
                "Sky Hall has no open war.", "Headquarters relocated.", "Relocate an existing base into a dimension without one.",
                "Nebula data repaired: 0 fix(es); 2 snapshot(s) kept.", "Reloaded nebulas.toml.",
                "Sky Hall [SH] • Level 4 • 10 Prestige", "HQ Nebula-Nether", "Welcome to Sky Hall's Nebula-Nether headquarters.",
                "Unknown Nebula: Nope", "Deleted Sky Hall (snapshot kept).", "0 Nebula(s)");
    }
}
