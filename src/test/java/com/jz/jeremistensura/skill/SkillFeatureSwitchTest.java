/*
 * Runs the host twice in one temp folder. The first run learns Judgement and writes features.toml;
 * the file is then edited to switch two skills off, and the second run checks the switches.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SkillFeatureSwitchTest {
    @Test
    void aSkillSwitchedOffInFeaturesIsNeitherLearnedNorUsed() throws Exception {
        Path folder = Files.createTempDirectory("jeremis-host");
        Host.run(folder, "learn judgement");
        Path features = folder.resolve("run/config/jeremistensura/features.toml");
        // Each key is matched after a newline, so only a line that starts with it is rewritten.
        Files.writeString(features, Files.readString(features).replace("\njudgement = true", "\njudgement = false")
                .replace("\nfalse_mirage = true", "\nfalse_mirage = false"));
        String out = Host.run(folder, "tick 25", "press judgement 0", "learn false_mirage", "learn adaptor");
        // Judgement was learned before the switch, yet its press now does nothing.
        assertTrue(out.contains("press judgement 0\n[Host] Nothing happened on press."), out);
        assertTrue(out.contains("Could not learn False Mirage."), out);
        assertTrue(out.contains("Learned Adaptor."), out);
    }
}
