/*
 * Runs Story Archive scripts, starting with equipping and unequipping a Story through timed
 * Storytelling. The chosen title must survive a second run on the same world folder. Other tests
 * cover refusals before the Paid Service, in combat and while another Story is told, with damage
 * cutting the telling short. The rest check empty nemesis slots and Giant Story awakening after
 * boss kills. The START prefix and the started and lastMenu helpers are shared with the other
 * story tests.
 */
package com.jz.jeremistensura.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StoryArchiveTest {
    /**
     * Disables scenarios, starts the Paid Service and completes First Hunt, so the archive is
     * unlocked with one finished Story.
     */
    static final String[] START = {"gamerule scenariosEnabled false", "/jeremistensura admin startpaidservice",
            "/jeremistensura admin story complete Player jeremis_tensura:first_hunt"};

    static String[] started(String... lines) {
        // Sized to hold both arrays; START comes first, then the given lines in their order.
        String[] all = new String[START.length + lines.length];
        System.arraycopy(START, 0, all, 0, START.length);
        System.arraycopy(lines, 0, all, START.length, lines.length);
        return all;
    }

    static String lastMenu(String out) {
        // Returns everything from the last [Menu] header to the end; out must contain one, since
        // lastIndexOf gives -1 otherwise and substring then throws.
        return out.substring(out.lastIndexOf("[Menu]"));
    }

    @Test
    void archiveEquipsAndUnequipsAStoryAndShowsTheChosenTitleAcrossARestart() throws Exception {
        // The same temporary folder is passed to both Host.run calls, so the title and equipped
        // Story are checked across two runs on one folder.
        Path folder = Files.createTempDirectory("jeremis-story");
        String out = Host.run(folder, started("tick 200", "/jeremistensura story", "click 16", "click 10", "click 14",
                "tick 61", "/jeremistensura story", "click 8", "click 12", "tick 61", "chat hello"));
        assertTrue(out.contains("  14. Equip Story - Use a compatible Story slot after the swap channel."), out);
        assertTrue(out.contains("> click 14\nThe Story “First Hunt” has started its Storytelling around Player.\n"
                + "> tick 61\nStorytelling complete."), out);
        assertTrue(out.contains("  12. Hunter - Completed First Hunt."), out);
        assertTrue(out.contains("<Player> [Hunter] hello"), out);

        out = Host.run(folder, "gamerule scenariosEnabled false", "/jeremistensura story", "click 16", "click 10",
                "tick 200", "click 14", "tick 61", "/jeremistensura story");
        assertTrue(out.contains("  15. Slots - 1/4 minor • 0/2 major\n"), out);
        assertTrue(out.contains("  19. Current Title - Hunter\n"), out);
        assertTrue(out.contains("  10. §dEquipped: First Hunt - Historical • 10/10 fragments"), out);
        assertTrue(out.contains("  14. Unequip Story - Stop telling this Story after the swap channel."), out);
        // Slots read 1/4 before the unequip telling and 0/4 in the final menu, after tick 61.
        assertTrue(lastMenu(out).contains("  15. Slots - 0/4 minor • 0/2 major\n"), out);
    }

    @Test
    void storytellingIsRefusedInCombatWhileAnotherIsToldAndStopsOnDamage() {
        String out = Host.run("gamerule scenariosEnabled false", "/jeremistensura story",
                "/jeremistensura admin startpaidservice", "/jeremistensura story",
                "/jeremistensura admin story complete Player jeremis_tensura:first_hunt",
                "spawn villager", "attack", "/jeremistensura story", "click 16", "click 10", "click 14", "tick 200",
                "click 14", "/jeremistensura story", "click 8", "click 12", "hurt 1", "tick 61", "/jeremistensura story");
        assertTrue(out.contains("[action bar] The Story Archive: dormant until the Paid Service begins."), out);
        assertTrue(out.contains("The Story Archive will reveal itself after your first Story is completed."), out);
        // The first click 14 comes right after attacking the villager and is refused; after tick
        // 200 the second one starts the telling.
        assertTrue(out.contains("> click 14\nStories cannot be changed in your current state.\n> tick 200"), out);
        assertTrue(out.contains("> click 12\nAnother Story is already being narrated.\n"
                + "> hurt 1\nDamage interrupted the Storytelling."), out);
        // hurt 1 lands before the 61 ticks run out, so no telling completes and the slot count
        // stays at zero.
        assertFalse(out.contains("Storytelling complete."), out);
        assertTrue(lastMenu(out).contains("  15. Slots - 0/4 minor • 0/2 major\n"), out);
    }

    @Test
    void unsetNemesisSlotsReadEmpty() {
        String out = Host.run(started("/jeremistensura story", "click 5"));
        assertTrue(out.contains("  11. Entity Nemesis Slot - Empty\n") && out.contains("  13. Race Nemesis Slot - Empty\n"), out);
    }

    @Test
    void bossKillsMakeAGiantStoryAvailableWhichIsAwakenedAndEquipped() {
        // Three iron golems are spawned, attacked and killed before the archive is opened.
        String out = Host.run(started("spawn iron_golem", "attack", "kill", "spawn iron_golem", "attack", "kill",
                "spawn iron_golem", "attack", "kill", "tick 200", "/jeremistensura story", "click 6", "click 10", "click 14",
                "tick 201", "/jeremistensura story", "click 17", "click 10", "click 14", "tick 61", "/jeremistensura story",
                "click 6"));
        assertTrue(out.contains("> kill\nGiant Story available: King of the Hunt\n"), out);
        assertTrue(out.contains("  10. King of the Hunt - Available • select to awaken"), out);
        assertTrue(out.contains("[title] GIANT STORY AWAKENED\n[subtitle] King of the Hunt\n"), out);
        assertTrue(out.contains("  18. Equipped Giant Story - King of the Hunt\n"), out);
        // The final click 6 lists the awakened Giant Story at zero Authority out of 200.
        assertTrue(lastMenu(out).contains("  10. King of the Hunt - Historical Authority 0/200"), out);
    }
}
