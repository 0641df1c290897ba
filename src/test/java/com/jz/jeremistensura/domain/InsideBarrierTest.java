/*
 * Deploys Inside Barriers in scripted runs and checks their messages. The runs cover the limit of
 * three barriers, MP upkeep, dispelling, collapse for lack of MP, the 100-block barrier's
 * allowlist, and which players it lets cross its edge.
 */
package com.jz.jeremistensura.domain;

import static com.jz.jeremistensura.domain.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class InsideBarrierTest {
    @Test
    void threeBarriersDrainTheirUpkeepAreDispelledAndCollapseWithoutMagicules() {
        // Presses with no index, index 1 and index 2 deploy the 10, 25 and 100 block barriers, and
        // a second index 2 press is refused as a fourth. Upkeep is 100000 + 25000 + 5000 = 130000
        // MP/s, so after 20 ticks the status shows 200000 - 130000 = 70000.
        String out = Host.run("learn inside_barrier", "ep 400000", "tick 5", "press inside_barrier", "press inside_barrier 1",
                "press inside_barrier 2", "press inside_barrier 2", "tick 20", "status", "sneak on", "press inside_barrier",
                "press inside_barrier", "press inside_barrier", "press inside_barrier", "sneak off", "press inside_barrier",
                "tick 40");
        has(out, "Inside Barrier deployed: 10 block radius (100000 MP/s).", "Inside Barrier deployed: 25 block radius (25000 MP/s).",
                "Inside Barrier deployed: 100 block radius (5000 MP/s).", "You may maintain only three Inside Barriers.",
                "MP 70000/200000", "Inside Barrier dispelled.", "No owned Inside Barrier selected.",
                "Inside Barrier collapsed: not enough MP.");
    }

    @Test
    void theHundredBlockBarrierTogglesTheLookedAtCreatureOnItsAllowlist() {
        // The two index 2 presses with a villager spawned produce the add message and then the
        // remove message.
        String out = Host.run("learn inside_barrier", "tick 5", "spawn villager", "press inside_barrier 2",
                "press inside_barrier 2");
        has(out, "entity.minecraft.villager added to the 100-block barrier allowlist.",
                "entity.minecraft.villager removed from the 100-block barrier allowlist.");
    }

    @Test
    void theHundredBlockBarrierLetsANebulaMemberWalkOutAndInAndHoldsAnOutsiderOnEitherSide() {
        // Ann joins the SH nebula and Bob joins none. Both start just inside the barrier edge near
        // x = 100. Ann walks out and back in, while Bob is stopped going out and, after being
        // teleported outside, stopped coming in.
        String out = Host.run("learn inside_barrier", "ep 400000", "/jeremistensura admin StartPaidService",
                "/jeremistensura admin nebula create \"Star Hall\" SH Player", "join Ann deop", "/nebula invite Ann",
                "as Ann /nebula apply SH", "join Bob deop", "as Ann tp 99 64 0.5", "as Bob tp 99 64 2.5", "press inside_barrier 2",
                "as Ann walk 102 64 0.5", "as Ann walk 98 64 0.5", "as Bob walk 102 64 2.5", "as Bob tp 102 64 2.5",
                "as Bob walk 98 64 2.5");
        has(out, "Ann walked to 102.0 64.0 0.5", "Ann walked to 98.0 64.0 0.5", "Bob stopped at 100.1 64.0 2.5",
                "Bob stopped at 100.6 64.0 2.5");
    }
}
