/*
 * Runs the Deadly Sentencing and Judgement Lord of Divine Law courts through their trials. It
 * checks block protection, the raised stages, execution strikes, retrial, adjournment and the
 * restored ground. Every test builds its command list with court, which opens the court on Bob and
 * plays each charge as a fixed series of clicks. The tests differ only in the lines slipped in
 * before the charges and the lines added after them.
 */
package com.jz.jeremistensura.domain;

import static com.jz.jeremistensura.domain.Seen.has;

import com.jz.jeremistensura.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JudicialCourtTest {
    /** Bob, carrying TNT in front of the caster, stands trial; each charge both expect CONFESS (a sure point). */
    private static List<String> court(String skill, int charges, String... middle) {
        // Bob stands three blocks in front of the caster holding TNT. Press index 1 opens the
        // court, and 70 ticks pass before the middle lines run.
        List<String> lines = new ArrayList<>(List.of("ep 1000000", "learn " + skill, "join Bob", "as Bob tp 0.5 64 3.5",
                "as Bob give tnt", "tick 5", "press " + skill + " 1", "tick 70"));
        lines.addAll(List.of(middle));
        for (int charge = 0; charge < charges; charge++) {
            // Both sides click entry 4, and after 60 ticks the caster clicks entries 4 to 12 in
            // turn. Each charge adds 3 + 9 + 1 = 13 lines, so three charges add 39.
            lines.addAll(List.of("click 4", "as Bob click 4", "tick 60"));
            for (int entry = 4; entry < 13; entry++) lines.add("click " + entry);
            lines.add("tick 60");
        }
        return lines;
    }

    @Test
    void deadlySentencingBuildsTheCourtRaisesItsStagesWithThePointsAndRestoresTheGround() {
        // The middle lines probe the court mid-trial: the floor at 0 63 0 can't be used, the
        // explosion destroys nothing, and 0 64 -24 is still empty.
        List<String> lines = court("deadly_sentencing", 3, "status", "useblock 0 63 0", "explode 0 66 0",
                "break 0 64 -24");
        // After the charges, 0 66 -24 holds a stage block that can't be broken. After 200 ticks
        // the floor is stone again and that spot is empty.
        lines.addAll(List.of("break 0 66 -24", "tick 200", "useblock 0 63 0", "break 0 66 -24"));
        has(Host.run(lines.toArray(String[]::new)),
                "Player (id 1): health 20.0/20.0 at 0.0 65.0 -10.0", "Bob (id 2): health 20.0/20.0 at 0.0 64.0 10.0",
                "Using polished_blackstone_bricks at 0 63 0 was cancelled", "explode 0 66 0\n[Host] The explosion destroyed 0",
                "No block at 0 64 -24", "FINAL VERDICT: ", "Breaking red_concrete at 0 66 -24 was cancelled",
                "Deadly Sentencing ended", "Used stone at 0 63 0", "break 0 66 -24\n[Host] No block at 0 66 -24");
    }

    @Test
    void theFifthExecutionStrikeCarriesOutTheDeathSentence() {
        List<String> lines = court("deadly_sentencing", 3);
        lines.add("tick 200");
        // Five attacks 40 ticks apart must reach the fifth strike and the executed sentence.
        for (int strike = 0; strike < 5; strike++) lines.addAll(List.of("attack Bob", "tick 40"));
        has(Host.run(lines.toArray(String[]::new)), "[JUDGEMAN] Execution strike 5/5.", "[JUDGEMAN] The sentence has been carried out.");
    }

    @Test
    void divineLawCourtDropsBackToItsFirstStageOnRetrialAndIsTakenDownWhenAdjourned() {
        // Before the retrial, 0 64 -24 holds gold that can't be broken; after it, the spot is
        // empty. The second click 7 leads to the not-guilty verdict, after which 25 70 0 is gone
        // and the floor is stone.
        List<String> lines = court("judgement_lord_of_divine_law", 1, "break 25 70 0");
        lines.addAll(List.of("break 0 64 -24", "click 7", "as Bob click 0", "break 0 64 -24", "click 7", "break 25 70 0",
                "useblock 0 63 0"));
        String out = Host.run(lines.toArray(String[]::new));
        has(out, "Breaking stone at 25 70 0 was cancelled", "Breaking gold_block at 0 64 -24 was cancelled",
                "RETRIAL. A fresh court has been convened.", "No block at 0 64 -24", "FINAL VERDICT: NOT GUILTY",
                "No block at 25 70 0", "Used stone at 0 63 0");
    }

    @Test
    void theCourtRefusesSkillsHitsAndOutsidersButOnlyWithinItsVolume() {
        // Bob starts 60 blocks away, outside the court. Breaks and uses inside its volume near z =
        // -25 are cancelled, the break at 0 63 30 succeeds, and the explosion clears 0 63 -26 just
        // beyond the edge.
        String out = Host.run("ep 1000000", "learn deadly_sentencing", "spawn villager", "hurt 1", "join Bob",
                "as Bob tp 0.5 64 60.5", "tick 5", "press deadly_sentencing 1", "tick 70", "press deadly_sentencing 0",
                "hurt 1", "as Bob break 10 70 -25", "as Bob useblock 10 70 -25", "as Bob break 0 63 30",
                "explode 0 63 -26 2", "as Bob break 0 63 -25", "as Bob break 0 63 -26");
        has(out, "Skills are prohibited within this courtroom.", "villager could not hurt Player",
                "Breaking red_nether_bricks at 10 70 -25 was cancelled", "Using red_nether_bricks at 10 70 -25 was cancelled",
                "Broke stone at 0 63 30", "Breaking polished_blackstone_bricks at 0 63 -25 was cancelled",
                "No block at 0 63 -26");
    }
}
