/*
 * Checks that using a Sword Mystery Box reveals a reward and spends one box on the fortieth tick,
 * and that selecting another slot mid-opening cancels the opening.
 */
package com.jz.jeremistensura.starstream;

import static com.jz.jeremistensura.starstream.CosmicAwakeningTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DokkaebiMysteryBoxTest {
    @Test
    void aBoxOpensAfterFortyTicksIntoARewardAndLookingAwayInterruptsIt() {
        String out = Host.run("select 1", "give sword_mystery_box 2", "use", "tick 39", "select 1", "tick 1", "select 1", "use",
                "select 2", "tick 41", "select 1");
        has(out, "> tick 39\n[Host] Ticked 39", "Holding 2 Sword Mystery Box", "> tick 1\nDokkaebi Bag reveal: ",
                "Holding 1 Sword Mystery Box\n> use");
        assertEquals(1, out.split("Dokkaebi Bag reveal: ", -1).length - 1, out);
        // Two Holding-1 lines, one after the reveal and one at the end, show that the cancelled
        // box was kept.
        assertEquals(2, out.split("Holding 1 Sword Mystery Box", -1).length - 1, out);
    }
}
