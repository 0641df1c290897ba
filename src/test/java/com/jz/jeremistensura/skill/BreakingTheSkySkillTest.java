/*
 * Checks Breaking the Sky Swordsmanship through Host.run transcripts. The tests cover sword hits
 * that charge the sky slash, the blink and the mastered disciple mode, inheritance between two
 * players, and a blink stopped by a wall. Scripts are plain command lists, built with a loop where
 * the same steps repeat.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BreakingTheSkySkillTest {
    /**
     * Prefix for a skill press; the mode number is appended, as in SKY + 4.
     */
    private static final String SKY = "press breaking_the_sky_swordsmanship ";

    @Test
    void swordHitsBuildDisciplineThatTheSkySlashSpendsWhileForceShunpoAndPassingDownHaveTheirOwnGates() {
        List<String> lines = new ArrayList<>(List.of("learn breaking_the_sky_swordsmanship", "select 1", "give iron_sword",
                "spawn iron_golem", "ep 10000000", "tick 20", "attack", SKY + 0));
        // Six more 20-tick waits after the first bring day time to 20 + 6 × 20 = 140, matching the
        // status lines asserted below.
        for (int i = 0; i < 6; i++) lines.addAll(List.of("tick 20", "attack"));
        lines.addAll(List.of("status", SKY + 0, "status", SKY + 0, SKY + 1, "status", SKY + 2, SKY + 4,
                "mastery breaking_the_sky_swordsmanship", SKY + 4, "status"));
        String out = Host.run(lines.toArray(String[]::new));
        // Aura falls from 5000000 to 2000000, so the slash spends 3000000. Mode 4 prints nothing
        // before mastery and asks for a disciple after it. The blink moves the player from z 0.5
        // to 20.5.
        for (String text : new String[] {"(health 93.07", "Aura 5000000/5000000, SHP 20, day time 140",
                "Aura 2000000/5000000, SHP 20, day time 140", "Breaking The Sky Swordsmanship is on cooldown (600s).",
                "day time 140\n[Host] Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5\n> " + SKY + 2,
                "> " + SKY + 4 + "\n> mastery", "Look at a player to accept as a disciple.", "at 0.5 64.0 20.5"}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
    }

    @Test
    void aMasterPassesTheStyleDownOnlyToAStageSevenTranscendentWhoLacksItThenWaitsTwentyMinutes() {
        // The second player is refused at third stage and wakes the style on reaching seventh.
        // After forgetting it, that player is taught it but cannot teach in turn, and the next
        // teaching hits the 1200-second cooldown.
        String out = Host.run("learn breaking_the_sky_swordsmanship", "mastery breaking_the_sky_swordsmanship", "join Bob",
                "as Bob tp 0.5 64 3.5", "as Bob race third_stage_transcendent", "tick 5", SKY + 4,
                "as Bob race seventh_stage_transcendent", "tick 5", SKY + 4, "as Bob forget breaking_the_sky_swordsmanship",
                SKY + 4, "as Bob " + SKY + 4, "as Bob forget breaking_the_sky_swordsmanship", SKY + 4);
        for (String text : new String[] {"[action bar] Only a 7th-stage Transcendent can inherit Breaking the Sky.\n"
                + "[Bob] [action bar] Breaking the Sky remains sealed until 7th-stage Transcendence.",
                "[Bob] Breaking the Sky Swordsmanship awakened at -1000 mastery.", "> " + SKY + 4 + "\n> as Bob forget",
                "[action bar] Taught Breaking the Sky to Bob.\n[Bob] [action bar] You learned Breaking the Sky at -1000 mastery.",
                "> as Bob " + SKY + 4 + "\n> as Bob forget", "Breaking The Sky Swordsmanship is on cooldown (1200s)."}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
    }

    @Test
    void theBlinkStopsShortOfAWallInsteadOfEndingInsideIt() {
        String out = Host.run("learn breaking_the_sky_swordsmanship", "ep 10000000", "setblock stone 0 64 20",
                "setblock stone 0 65 20", SKY + 2, "status");
        // Stone at y 64 and 65 on z 20 stops the 20-block blink one block short, at 19.5.
        assertTrue(out.contains("at 0.5 64.0 19.5"), out);
    }
}
