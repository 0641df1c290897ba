/*
 * Checks ScenarioCatalog.get directly, without a host run.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScenarioCatalogTest {
    @Test
    void catalogEntryIsFoundByItsIdWhateverTheCase() {
        // The id has leading and trailing spaces and mixed case, yet it must still find the entry.
        ScenarioCatalog.Preview preview = ScenarioCatalog.get(" MAIN_1_Proof_Of_Value ").orElseThrow();
        assertEquals("Main Scenario #1 – Proof of Value", preview.title());
        assertTrue(preview.source().endsWith("/wiki/Main_Scenario_1"));
        // An unknown id and a null id must both return an empty Optional rather than throw.
        assertTrue(ScenarioCatalog.get("no_such_scenario").isEmpty());
        assertTrue(ScenarioCatalog.get(null).isEmpty());
    }
}
