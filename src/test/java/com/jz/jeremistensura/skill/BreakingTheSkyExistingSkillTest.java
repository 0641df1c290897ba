package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** One player only: passing the style down needs a disciple to look at, so only its refusal runs. */
class BreakingTheSkyExistingSkillTest {
    private static final String SKY = "press breaking_the_sky_swordsmanship ";

    @Test
    void swordHitsBuildDisciplineThatTheSkySlashSpendsWhileForceShunpoAndPassingDownHaveTheirOwnGates() {
        List<String> lines = new ArrayList<>(List.of("learn breaking_the_sky_swordsmanship", "select 1", "give iron_sword",
                "spawn iron_golem", "ep 10000000", "tick 20", "attack", SKY + 0));
        for (int i = 0; i < 6; i++) lines.addAll(List.of("tick 20", "attack"));
        lines.addAll(List.of("status", SKY + 0, "status", SKY + 0, SKY + 1, "status", SKY + 2, SKY + 4,
                "mastery breaking_the_sky_swordsmanship", SKY + 4, "status"));
        String out = Host.run(lines.toArray(String[]::new));
        for (String text : new String[] {"(health 93.07", "Aura 5000000/5000000, SHP 20, day time 140",
                "Aura 2000000/5000000, SHP 20, day time 140", "Breaking The Sky Swordsmanship is on cooldown (600s).",
                "day time 140\n[Host] Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5\n> " + SKY + 2,
                "> " + SKY + 4 + "\n> mastery", "Look at a player to accept as a disciple.", "at 0.5 64.0 20.5"}) {
            assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
        }
    }
}
