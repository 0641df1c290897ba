/*
 * Checks Judgement through Host.run transcripts and one interactive Host session. While the skill
 * is held the owner's maximum health drops to 4. Its modes damage, mark and move, and the Final
 * Corridor turns a block to bone and later back to stone. Hurts on the owner can raise a dodge
 * prompt, which the prompt helper finds and which is answered by serial and key.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class JudgementSkillTest {
    @Test
    void judgementWeakensItsOwnerAndItsTechniquesStrikeDodgeAndRefuseTheCorridor() {
        // Mode 0 costs 2000 MP and takes 8 health from the golem. Mode 3 dodges 8 blocks along z
        // per charge, and tick 220 lets a used charge return.
        String out = Host.run("ep 1000000", "learn judgement", "spawn iron_golem", "tick 5", "status", "press judgement 0",
                "status", "tick 20", "press judgement 2", "tick 40", "status", "press judgement 5", "status",
                "press judgement 3", "status", "press judgement 3", "tick 220", "press judgement 3", "status",
                "forget judgement", "status");
        assertTrue(out.contains("Player (id 1): health 4.0/4.0 at 0.5 64.0 0.5"), out);
        assertTrue(out.contains("MP 498000/500000"), out);
        assertTrue(out.contains("iron_golem (id 2): health 92.0/100.0"), out);
        assertTrue(out.contains("Gaster Blasters charge around entity.minecraft.iron_golem."), out);
        // The newline right after the position shows the golem has no effects yet; the wither only
        // comes after the refused corridor.
        assertTrue(out.contains("iron_golem (id 2): health 70.0/100.0 at 0.5 64.0 2.5\n"), out);
        assertTrue(out.contains("The corridor refuses them: Overloaded KARMA."), out);
        assertTrue(out.contains("health 70.0/100.0 at 0.5 64.0 2.5, effect.minecraft.wither 2 (200)"), out);
        assertTrue(out.contains("Player (id 1): health 4.0/4.0 at 0.5 64.0 8.5"), out);
        assertTrue(out.contains("No Dodge charge is ready."), out);
        assertTrue(out.contains("Player (id 1): health 4.0/4.0 at 0.5 64.0 16.5"), out);
        // After Judgement is forgotten the maximum returns to 20, while the current 4.0 stays.
        assertTrue(out.contains("Player (id 1): health 4.0/20.0 at 0.5 64.0 16.5"), out);
    }

    @Test
    void finalCorridorSealsABlueSouledWeakenedTargetInBoneAndExecutesIt() {
        List<String> lines = new ArrayList<>(List.of("ep 1000000", "learn judgement", "spawn iron_golem", "tick 25",
                "press judgement 1"));
        // Seven spears of 8 damage each take the blue-souled golem from 100 to 44.
        for (int spear = 0; spear < 7; spear++) lines.addAll(List.of("press judgement 0", "tick 20"));
        // explode and break are sent while the corridor stands. tick 170 then lets the execution
        // run, after which the player stands at -1.5 and the same block is stone again.
        lines.addAll(List.of("status", "press judgement 5", "useblock 3 63 0", "explode 3 63 0 1", "break 3 63 0", "tick 170",
                "status", "useblock 3 63 0"));
        String out = Host.run(lines.toArray(String[]::new));
        assertTrue(out.contains("entity.minecraft.iron_golem's soul turns blue."), out);
        assertTrue(out.contains("iron_golem (id 2): health 44.0/100.0"), out);
        assertTrue(out.contains("* it's a beautiful day outside.\n> useblock 3 63 0\n[Host] Used bone_block at 3 63 0"), out);
        assertTrue(out.contains("You can't break the Final Corridor.\n[Host] Breaking bone_block at 3 63 0 was cancelled"), out);
        assertTrue(out.contains("* should be burning in hell."), out);
        assertTrue(out.contains("Player (id 1): health 4.0/4.0 at -1.5 64.0 0.5\n> useblock 3 63 0\n[Host] Used stone"), out);
    }

    @Test
    void karmaBurstsEveryTwoSecondsUntilItFadesAndAnUnansweredDodgePromptLetsTheHitLand() {
        String out = Host.run("learn judgement", "spawn iron_golem", "tick 5", "attack", "tick 45", "status", "tick 200",
                "status");
        // Each KARMA burst takes 0.5 health: 98.5 after 45 ticks, then 97.0 after 200 more, three
        // further bursts in that span.
        assertTrue(out.contains("Attacked entity.minecraft.iron_golem (health 99.0/100.0)"), out);
        assertTrue(out.contains("iron_golem (id 2): health 98.5/100.0"), out);
        assertTrue(out.contains("iron_golem (id 2): health 97.0/100.0"), out);
        List<String> lines = new ArrayList<>(List.of("learn judgement", "spawn villager", "tick 5"));
        for (int hit = 0; hit < 20; hit++) lines.addAll(List.of("hurt 0.1", "tick 40"));
        lines.add("status");
        out = Host.run(lines.toArray(String[]::new));
        assertTrue(out.contains("villager could not hurt Player"), out);
        // Twenty 0.1 hits take 4.0 to 2.0, so every hit lands, including those whose prompt went
        // unanswered.
        assertTrue(out.contains("Player (id 1): health 2.0/4.0"), out);
    }

    @Test
    void aDodgePromptAnsweredInTimeIsAPerfectDodgeAndOneLeftUnansweredLetsTheHitLand() {
        try (Host.Session host = Host.session()) {
            host.send("learn judgement");
            host.send("spawn villager");
            host.send("tick 5");
            Matcher prompt = prompt(host);
            // Answering with the prompt's own serial and key counts as a perfect dodge.
            String dodge = host.send("send judgement_qte_answer " + prompt.group(1) + " " + prompt.group(2));
            assertTrue(dodge.contains("[action bar] Perfect dodge!"), dodge);
            host.send("tick 11");
            double health = Double.parseDouble(prompt(host).group(3));
            String status = host.send("tick 25") + host.send("status");
            // Rounding to one decimal matches the printed health, so 3.9 - 0.1 compares as 3.8
            // rather than as a long binary fraction.
            assertTrue(status.contains("Player (id 1): health " + Math.round((health - 0.1) * 10) / 10.0 + "/4.0"), status);
        }
    }

    /** Villager hits until one raises the dodge prompt (a third of them do): its serial, key and the player's health. */
    private static Matcher prompt(Host.Session host) {
        for (int hit = 0; hit < 30; hit++) {
            String out = host.send("hurt 0.1");
            // DOTALL lets .* cross the line breaks between the prompt and the health text; groups
            // 1 to 3 hold the serial, the key and the health.
            Matcher prompt = Pattern.compile("serial=(\\d+), expectedKey=(\\d+).*\\(health ([\\d.]+)/", Pattern.DOTALL).matcher(out);
            if (prompt.find()) return prompt;
            host.send("tick 11");
        }
        // Thirty hits without a prompt fail the test instead of looping on.
        throw new AssertionError("no dodge prompt in 30 hits");
    }
}
