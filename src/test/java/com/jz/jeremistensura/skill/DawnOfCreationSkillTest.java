/*
 * Runs one Dawn of Creation script and checks its transcript. The script lists the commands, tries
 * a descent outside the menu and with a wrong code, creates a being and shows the player cannot be
 * hurt. It ends with the real descent, after which the skill cannot be forgotten and both its
 * listing and its protection are gone.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DawnOfCreationSkillTest {
    @Test
    void dawnOwnerCreatesBeingsIsUntouchableAndDescendsOnlyWithTheShownCode() {
        String out = Host.run("learn dawn_of_creation", "tick 5", "/jeremistensura", "/jeremistensura dawn descend 4710",
                "press dawn_of_creation", "click 2", "status", "hurt 5", "/jeremistensura dawn descend 1234",
                "/jeremistensura dawn descend 4710", "forget dawn_of_creation", "learn dawn_of_creation",
                "press dawn_of_creation",
                "hurt 5", "/jeremistensura");
        assertTrue(out.contains("Dawn of Creation - Open world-creation and Dawn authority controls."), out);
        assertTrue(out.contains("/jeremistensura dawn descend 4710\nOpen Dawn of Creation and use the confirmation code"), out);
        assertTrue(out.contains("1. Descend (one-way) - Relinquish the Dawn forever: /jeremistensura dawn descend 4710"), out);
        assertTrue(out.contains("Created entity.tensura.lesser_daemon."), out);
        assertTrue(out.contains("entity.tensura.lesser_daemon (id 2): health 20.0/20.0 at 0.5 64.0 4.5"), out);
        assertTrue(out.contains("could not hurt Player (health 20.0/20.0)"), out);
        assertTrue(out.contains("descend 1234\nOpen Dawn of Creation and use the confirmation code it shows."), out);
        assertTrue(out.contains("You descended. The Dawn of Creation is relinquished forever.\n> forget dawn_of_creation\n"
                + "Could not forget"), out);
        // After the descent, relearning and pressing prints nothing, and the created lesser daemon
        // now hurts the player for 5.
        assertTrue(out.contains("press dawn_of_creation\n> hurt 5\n[Host] entity.tensura.lesser_daemon hit Player "
                + "(health 15.0/20.0)"), out);
        // Only the output after the last listing command is checked, so the earlier listing that
        // did show Dawn does not count.
        assertFalse(out.substring(out.lastIndexOf("> /jeremistensura")).contains("Dawn of Creation"), out);
    }
}
