/*
 * Runs a single Host.run session through the Green Zone main scenario with the automatic Paid
 * Service turned off: start, a day passing, and cancellation by an admin. It checks the timer and
 * zone count before and after one day.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class GreenZoneScenarioTest {
    @Test
    void greenZoneOpensItsZonesAndCitizensLosesAZoneEachDayAndIsCancelledByAnAdmin() {
        // The first cancel runs while nothing is active and must be refused. Tick 24020 is one day
        // plus 20 ticks, so the clock drops from 140m 0s to 119m 59s and the zone count drops from
        // 12 to 11.
        String out = Host.run("gamerule autoPaidService false", "/jeremistensura admin scenario green_zone cancel",
                "/jeremistensura admin scenario green_zone start", "status", "tick 3", "close", "tick 24020",
                "/jeremistensura scenario", "click 0", "/jeremistensura admin scenario green_zone cancel", "status",
                "/jeremistensura scenario view green_zone");
        has(out, "No Green Zone scenario is active.", "(id 9): health ", "[Menu] MAIN SCENARIO #3 — GREEN ZONE",
                "Time - 140m 0s", "Green Zones - 12", "[action bar] Green Zone Scenario • 0d 2h 19m • Find a Green Zone",
                "0. Main Scenario #3 — Green Zone - Active Green Zone participant", "Time - 119m 59s", "Green Zones - 11",
                "[MAIN SCENARIO #3 — GREEN ZONE] The scenario was cancelled by an administrator.",
                "Cancelled Main Scenario #3 — Green Zone.", "> /jeremistensura scenario view green_zone\n> stop");
        // Only the text after the last status is checked. It must no longer list the entity with
        // id 2 once the scenario is cancelled.
        assertFalse(out.substring(out.lastIndexOf("> status")).contains("(id 2)"), out);
    }
}
