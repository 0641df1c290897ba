/*
 * Checks each admin story subcommand by its effect on the archive menus: progress, fragments,
 * miracle power, Giant Story grants and Authority, and single and full resets. It also checks the
 * refusals for a duplicate completion, missing progress, unknown ids, objectives and categories,
 * failed awakenings, and conflicts without opposed Giant Stories.
 */
package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.story.StoryArchiveTest.lastMenu;
import static com.jz.jeremistensura.story.StoryArchiveTest.started;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class StoryCommandTest {
    /**
     * Prefix shared by every admin story command below; the subcommand follows the trailing space.
     */
    private static final String ADMIN = "/jeremistensura admin story ";

    @Test
    void everyAdminStoryCommandChangesWhatTheArchiveShows() {
        String out = Host.run(started(ADMIN + "setprogress Player jeremis_tensura:shield_of_others protect_player 150",
                ADMIN + "fragments add Player jeremis_tensura:shield_of_others 3", ADMIN + "fragments set Player miracle 7",
                ADMIN + "giantstory grant Player jeremis_tensura:unbroken_wall",
                ADMIN + "authority set Player jeremis_tensura:unbroken_wall 150",
                "/jeremistensura story", "click 6", "click 7",
                ADMIN + "setprogress Player jeremis_tensura:shield_of_others protect_player 250",
                ADMIN + "reset Player jeremis_tensura:first_hunt", "/jeremistensura story", "click 1",
                ADMIN + "resetall Player", "/jeremistensura story"));
        assertTrue(out.contains("Completed First Hunt for Player."), out);
        // Progress of 150 on protect_player shows as nearly complete out of 200.
        assertTrue(out.contains("  21. Nearly complete: Shield of Others - 150/200"), out);
        assertTrue(out.contains("  11. Unbroken Wall - Quasi-Mythical Authority 150/200"), out);
        assertTrue(out.contains("  13. Equip: Shield of Others - Historical • 3 fragment(s)"), out);
        assertTrue(out.contains("  17. Miracle power - 7"), out);
        // Raising it to 250, past the 200 target, acquires Shield of Others within that same
        // command's output.
        assertTrue(out.contains("protect_player 250\n[title] STORY ACQUIRED\n[subtitle] Shield of Others\n"), out);
        assertTrue(out.contains("Reset jeremis_tensura:first_hunt."), out);
        // After the reset, First Hunt is back to 0 of its 25 progress.
        assertTrue(out.contains("  14. First Hunt - Historical • 0/25"), out);
        assertTrue(out.contains("Reset every story of Player."), out);
        // resetall leaves no completed, discovered, awakened or available stories in the last
        // menu.
        assertTrue(lastMenu(out).contains("  11. Stories - 0 completed • 0 discovered\n"
                + "  12. Giant Stories - 0 awakened • 0 available"), out);
    }

    @Test
    void adminStoryCommandsRefuseWhatTheyCannotDo() {
        // click 4 opens the category view; First Hunt is already complete from START, and
        // shield_of_others has no progress yet.
        String out = Host.run(started("/jeremistensura story", "click 4", ADMIN + "complete Player jeremis_tensura:first_hunt",
                ADMIN + "reset Player jeremis_tensura:shield_of_others", ADMIN + "complete Player jeremis_tensura:nothing",
                ADMIN + "setprogress Player jeremis_tensura:first_hunt dance 3", ADMIN + "fragments set Player cooking 3",
                ADMIN + "giantstory grant Player jeremis_tensura:nothing", ADMIN + "conflict start Player Player",
                ADMIN + "complete Player jeremis_tensura:one_who_silenced_a_dokkaebi", "/jeremistensura story", "click 4"));
        assertTrue(out.contains("  11. Category: All - Click to cycle all 19 categories.\n  12. Back"), out);
        assertTrue(out.contains("That story is already complete."), out);
        assertTrue(out.contains("That player has no progress in jeremis_tensura:shield_of_others."), out);
        assertTrue(out.contains("Unknown story.\n"), out);
        assertTrue(out.contains("Unknown story or objective.\n"), out);
        // cooking is not a category, so fragments set is refused.
        assertTrue(out.contains("Unknown category.\n"), out);
        assertTrue(out.contains("That Giant Story could not be awakened.\n"), out);
        // A conflict of Player against Player is refused with the opposed Giant Stories message.
        assertTrue(out.contains("Both players need opposed, awakened and equipped Giant Stories.\n"), out);
        // Completing the Mythical story gives it 100 fragments, as the reopened category view
        // shows.
        assertTrue(lastMenu(out).contains("  12. One Who Silenced a Dokkaebi - Mythical • Completed • fragments 100"), out);
    }
}
