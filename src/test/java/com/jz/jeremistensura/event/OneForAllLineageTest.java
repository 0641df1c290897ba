/*
 * Checks the One for All lineage admin commands in one scripted session. Also provides the has
 * helper that the other event tests import statically.
 */
package com.jz.jeremistensura.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class OneForAllLineageTest {
    /**
     * Asserts that each fragment is a substring of the output and reports the whole transcript on
     * failure. With no fragments it passes.
     */
    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }

    @Test
    void aRemovedLineageRemembersItsHolderUntilAnAdminResetsTheStatus() {
        String out = Host.run("learn one_for_all", "/jeremistensura admin oneforall reset_legacy Player", "forget one_for_all",
                "learn one_for_all", "/jeremistensura admin oneforall reset_legacy Player",
                "/jeremistensura admin oneforall reset_status Player", "/jeremistensura admin oneforall reset_status Player",
                "learn one_for_all");
        has(out, "This clean One for All lineage awakened an additional Unique Skill: ",
                "Reset the One for All legacy held by Player.", "One for All was forcibly removed; its stored legacy was erased.",
                "One for All remembers this character. A Character Reset must clear the old affiliation first.",
                "Could not learn One For All.", "Player is not the current holder of a One for All lineage.",
                "Reset Player's One for All ownership status and freed its copy slot.",
                "Player had no One for All ownership status to reset.");
        // The last success line must come after the second reset_status reply, so the final learn
        // succeeds only once ownership is cleared. A missing success line gives -1 and fails.
        assertTrue(out.lastIndexOf("Learned One For All.") > out.indexOf("had no One for All ownership status"), out);
    }
}
