/*
 * Feeds one scripted command list to Host.run and checks that the returned transcript contains
 * each expected message. The script's order carries the state: the misses, the cooldown and the
 * relearned skill from each step decide what the next step prints.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The host presses a mode directly; Evil Kitchen keeps the first mode used, so the Cook runs on a relearned copy. */
class EvilKitchenSkillTest {
    @Test
    void sliceForgivesOneMissCarvesATargetAndCookFiresAtFullChargeOnRelease() {
        List<String> lines = new ArrayList<>(List.of("learn evil_kitchen", "ep 1000000", "tick 5"));
        lines.addAll(Collections.nCopies(10, "press evil_kitchen 0"));
        // The first two hold-and-release pairs swing at nothing and give the two misses. The next
        // hold meets the 15s cooldown, and tick 300 waits it out, so the last swing carves the
        // spawned golem to 85/100.
        lines.addAll(List.of("hold evil_kitchen 0", "tick", "release evil_kitchen", "hold evil_kitchen 0", "tick",
                "release evil_kitchen", "hold evil_kitchen 0", "spawn iron_golem", "tick 300", "hold evil_kitchen 0", "tick",
                "release evil_kitchen", "status", "kill", "forget evil_kitchen", "learn evil_kitchen", "tick 5"));
        lines.addAll(Collections.nCopies(10, "press evil_kitchen 2"));
        // Holding mode 2 for 60 ticks passes the 16% reading and reaches 100%, so the release
        // fires at full charge and the hold after it meets the 60s cooldown.
        lines.addAll(List.of("hold evil_kitchen 2", "tick 60", "release evil_kitchen", "hold evil_kitchen 2"));
        String out = Host.run(lines.toArray(String[]::new));
        for (String text : new String[] {"Learned mode evil_kitchen.slice.", "Slice missed. One free miss left.",
                "Slice missed twice and went on cooldown.", "Evil Kitchen is on cooldown (15s).", "Slice carved through the target.",
                "iron_golem (id 2): health 85.0/100.0", "Learned mode evil_kitchen.cook.", "[action bar] Cook Charge: 16%",
                "[action bar] Cook Charge: 100%", "Cook: Furnace opened at full charge.", "Evil Kitchen is on cooldown (60s)."}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
    }
}
