/*
 * Sets Transcendent stages out of order to check when the transcendence skill exists, which
 * awakening menus stay open below Stage 7, and that Stage 7 ends Constellation and Demon King
 * awakening. Setting a lower stage after a higher one must not announce an advance.
 */
package com.jz.jeremistensura.race;

import static com.jz.jeremistensura.race.PlayerRaceTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class TranscendenceTest {
    @Test
    void stagesGrantTheSkillAtThreeAwakeningBranchesBelowSevenAndStageSevenEndsCosmicChoiceForGood() {
        // Of the two presses, only the first-stage one may be refused; the third-stage press must
        // work.
        String out = Host.run("race first_stage_transcendent", "tick 5", "press transcendence", "race third_stage_transcendent",
                "tick 5", "press transcendence", "race second_stage_transcendent", "tick 21",
                "/tensura edit forceevo Player constellation", "/jeremistensura", "race seventh_stage_transcendent",
                "race sixth_stage_transcendent", "/tensura edit forceevo Player demonKing");
        has(out, "Transcendence advanced to Stage 1.", "You have not learned jeremis_tensura:transcendence.",
                "Transcendence advanced to Stage 3.", "8. Player Race Character", "Transcendence advanced to Stage 7.",
                "Breaking the Sky Swordsmanship awakened at -1000 mastery.",
                "A 7th-stage Transcendent has passed beyond Constellation and Demon King awakening.");
        assertEquals(1, out.split("You have not learned", -1).length - 1, out);
        // Stage 2 is set after Stage 3 and Stage 6 after Stage 7, so neither may be announced; the
        // bare "Stage 6." match catches any message about that stage.
        assertTrue(!out.contains("Transcendence advanced to Stage 2.") && !out.contains("Stage 6."), out);
    }
}
