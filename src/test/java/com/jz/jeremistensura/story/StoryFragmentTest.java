/*
 * Drives Story Fragment handling through console scripts. The first test withdraws fragments of a
 * completed Story and feeds one to an equipped Giant Story. It then harvests the fragment block a
 * killed NPC Incarnation leaves and uses the fragments. The second test covers the refusals for
 * blank items, missing own fragments and a Giant Story that cannot absorb.
 */
package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.story.StoryArchiveTest.lastMenu;
import static com.jz.jeremistensura.story.StoryArchiveTest.started;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StoryFragmentTest {
    private static final String FLOWS = "[action bar] The fragment's story flows into you.";

    /** Kills an NPC Incarnation with the sword held in the given slot and breaks the fragment block it leaves. */
    private static List<String> killNpcAndHarvest(int swordSlot) {
        // The fixed 0 64 2 used for the break must be where the fragment block lands, as the Broke
        // line asserted below confirms.
        List<String> lines = new ArrayList<>(List.of("give iron_sword", "select " + swordSlot, "spawn npc_incarnation"));
        for (int i = 0; i < 9; i++) {
            lines.addAll(List.of("tick 13", "attack"));
        }
        lines.add("break 0 64 2");
        return lines;
    }

    @Test
    void fragmentsAreWithdrawnFedDroppedAsABlockHarvestedAndUsed() {
        // Authority starts at 199, one below the 200 cap shown later.
        List<String> lines = new ArrayList<>(List.of(started(
                "/jeremistensura admin story giantstory grant Player jeremis_tensura:king_of_the_hunt",
                "/jeremistensura admin story authority set Player jeremis_tensura:king_of_the_hunt 199", "tick 200",
                "/jeremistensura story", "click 17", "click 10", "click 14", "tick 61",
                "/jeremistensura story", "click 7", "click 11", "click 12")));
        lines.addAll(killNpcAndHarvest(2));
        lines.addAll(List.of("select 3", "use", "select 1", "use", "/jeremistensura story", "click 6",
                "/jeremistensura story", "click 7"));
        String out = Host.run(lines.toArray(String[]::new));
        // Feeding gives +2, yet the Giant Story then reads 200/200, so Authority stops at its
        // maximum.
        assertTrue(out.contains("> click 11\nKing of the Hunt absorbs the fragment: +2 Authority.\n"), out);
        assertTrue(out.contains("  10. Equip: First Hunt - Historical • 9 fragment(s)"), out);
        // First Hunt's count is 9 after feeding and 8 after click 12 withdraws one.
        assertTrue(out.contains("  10. Equip: First Hunt - Historical • 8 fragment(s)"), out);
        assertTrue(out.contains("  10. King of the Hunt - Mythical Authority 200/200"), out);
        assertTrue(out.contains("[Host] Broke story_fragment at 0 64 2\n> select 3\n[Host] Holding 1 Story Fragment\n> use\n"
                + FLOWS), out);
        assertTrue(out.contains("> select 1\n[Host] Holding 1 Story Fragment\n> use\n" + FLOWS), out);
        String fragments = lastMenu(out);
        // Using both held fragments brings First Hunt back to 9, and the last menu lists two Feed
        // entries.
        assertTrue(fragments.contains(". Equip: First Hunt - Historical • 9 fragment(s)"), out);
        // The dot is escaped because split takes a regular expression.
        assertEquals(2, fragments.split("\\. Feed: ").length - 1, out);
    }

    @Test
    void blankAndForeignFragmentsAreRefused() {
        // Without started, First Hunt is never completed, so the player owns none of its
        // fragments.
        List<String> lines = new ArrayList<>(List.of("gamerule scenariosEnabled false", "/jeremistensura admin startpaidservice"));
        lines.addAll(killNpcAndHarvest(1));
        lines.addAll(List.of("give story_fragment", "select 3", "use", "select 2", "use", "/jeremistensura story", "click 7",
                "click 12", "click 11"));
        String out = Host.run(lines.toArray(String[]::new));
        assertTrue(out.contains("> use\n[action bar] This fragment holds no story.\n"), out);
        assertTrue(out.contains("> click 12\nYou hold none of your own fragments of that story.\n"), out);
        assertTrue(out.contains("> click 11\nYour equipped Giant Story cannot absorb that fragment.\n"), out);
    }
}
