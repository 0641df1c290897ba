/*
 * Runs the returner admin subcommands against Player, once after the offer is accepted and once
 * without it, checking replies and counting failures.
 */
package com.jz.jeremistensura.returner;

import static com.jz.jeremistensura.returner.ReturnerHost.ADMIN;
import static com.jz.jeremistensura.returner.ReturnerHost.accepted;
import static com.jz.jeremistensura.returner.ReturnerHost.sees;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ReturnerCommandTest {
    @Test
    void eachOperatorCommandActsOnTheTarget() {
        // regeneratecell is sent twice because the first only asks for confirmation within 30
        // seconds. breakseal with no count breaks one, then 2 more make 3/20.
        String out = accepted(ADMIN + "enter Player", ADMIN + "leave", ADMIN + "regeneratecell Player",
                ADMIN + "regeneratecell Player", ADMIN + "completeobjective Player library", ADMIN + "completeobjective Player",
                ADMIN + "spawndemonlord Player", ADMIN + "setphase Player sealed_returner", ADMIN + "breakseal Player",
                ADMIN + "breakseal Player 2", ADMIN + "resetseals Player", ADMIN + "repairvault Player",
                "/jeremistensura returner vault");
        sees(out, "Entered the Returner cell.", "Left the Returner world.", "Repeat within 30 seconds to confirm.",
                "Returner cell regenerated.", "Objective completed.", "All objectives completed.", "Demon Lord spawned.",
                "Returner phase set.", "Broken: 1/20", "Broken: 3/20", "Seals reset.", "Vault repaired; ", "[Menu] Returner Vault");
        // Completing all objectives already brings the Demon Lord, so the later spawndemonlord
        // must not add a second and its greeting appears once.
        assertEquals(1, out.split("Every hero sent here", -1).length - 1, "spawndemonlord keeps the one Demon Lord:\n" + out);
    }

    @Test
    void operatorCommandsRefuseWhatTheTargetCannotTake() {
        // Without the accepted offer, enter, setphase hero, resetseals, spawndemonlord, both
        // completeobjective calls and the final breakseal after 20/20 fail, seven in all;
        // breakseal 0 is stopped by the argument's lower bound of 1 with its own message, and
        // setphase sealed_returner and breakseal 20 succeed.
        String out = Host.run(ADMIN + "enter Player", ADMIN + "setphase Player hero", ADMIN + "resetseals Player",
                ADMIN + "spawndemonlord Player", ADMIN + "completeobjective Player", ADMIN + "breakseal Player 0",
                ADMIN + "completeobjective Player nonsense", ADMIN + "setphase Player sealed_returner",
                ADMIN + "breakseal Player 20", ADMIN + "breakseal Player");
        sees(out, "That player has no allocated Returner cell.", "Integer must not be less than 1, found 0", "Broken: 20/20");
        // The dot is escaped because split takes a regular expression.
        assertEquals(7, out.split("Returner command failed\\.", -1).length - 1, out);
    }
}
