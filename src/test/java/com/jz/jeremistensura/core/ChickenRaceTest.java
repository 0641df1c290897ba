/*
 * Plays a Dokkaebi Egg eating raw chicken on the console host and checks the exact-32 counter, its
 * messages, and the reset.
 */
package com.jz.jeremistensura.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ChickenRaceTest {
    @Test
    void dokkaebiEggCountsRawChickenOnlyInThePaidServiceUpToExactly32() {
        // One chicken is eaten before the paid service starts and must not count. The 37 chickens
        // cover 1 + 33 + 1 + 1 uses, which leaves the single chicken checked at the end.
        List<String> lines = new ArrayList<>(List.of("race dokkaebi_egg", "select 1", "give chicken 37", "use", "tick 32",
                "/jeremistensura admin StartPaidService"));
        // 33 uses in the service: the 32nd gives the exact message instead of a 32/32 count, and
        // the 33rd gives the over-limit message.
        for (int i = 0; i < 33; i++) {
            lines.addAll(List.of("use", "tick 32"));
        }
        lines.addAll(List.of("race dokkaebi_egg", "use", "tick 32", "race chicken", "use", "tick 32", "select 1"));
        String out = Host.run(lines.toArray(String[]::new));
        assertFalse(out.substring(0, out.indexOf("> /jeremistensura admin StartPaidService")).contains("raw chicken count"), out);
        assertTrue(out.contains("raw chicken count: 31/32") && !out.contains("count: 32/32"), out);
        assertTrue(out.contains("You have eaten exactly 32 raw chicken as a Dokkaebi Egg. Your next evolution can become Chicken."), out);
        assertTrue(out.contains("You ate more than exactly 32 raw chicken as a Dokkaebi Egg. Chicken evolution is no longer exact."), out);
        int reset = out.lastIndexOf("> race dokkaebi_egg");
        // Setting the race again restarts the count at 1.
        assertTrue(out.indexOf("raw chicken count: 1/32", reset) > 0, out);
        assertTrue(out.contains("Race set to Chicken.") && !out.substring(out.indexOf("> race chicken")).contains("raw chicken"), out);
        assertTrue(out.contains("[Host] Holding 1 Chicken"), out);
    }
}
