/*
 * Browses the scenario inbox, the catalog and the preview menus through Host.run, and checks that
 * view and accept refuse an id that does not exist.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.scenario.Seen.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ScenarioMenusTest {
    @Test
    void inboxCatalogAndPreviewsOpenAndUnknownIdsAreRefused() {
        // With no offers the inbox lists none. The catalog clicks open the Green Zone preview and
        // return from it. View and accept with abc are refused with different messages.
        String out = Host.run("/jeremistensura scenario", "click 1", "click 5", "click 7", "click 12",
                "/jeremistensura scenario view abc", "/jeremistensura scenario accept abc", "/jeremistensura scenario catalog",
                "click 7");
        has(out, "0. No offered or active scenarios", "2. RETURN - Back to Jeremi's Tensura.", "[Menu] Planned Scenarios",
                "0. Main Scenario #1 – Proof of Value - Main | F | Preview only", "[Menu] Main Scenario #3 – Green Zone",
                "6. Status - Functional scenario", "12. RETURN - Back to your Scenario Terminal.",
                "No scenario matched that ID.", "No offered scenario matched that ID.",
                "[Menu] Hidden Scenario – Theatre Dungeon", "Status - Planned preview — not functional");
        // Only the part after click 12 is searched, so the Scenario Center found there shows that
        // RETURN went back to it.
        has(out.substring(out.indexOf("> click 12")), "[Menu] Scenario Center");
    }
}
