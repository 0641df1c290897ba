/*
 * Shared helpers for the Returner tests: they prepend the three lines that start the Paid Service,
 * learn returner and accept the offer, optionally write a returner.toml into a fresh folder first,
 * and assert on the transcript.
 */
package com.jz.jeremistensura.returner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Runs the host with the Returner offer accepted first, optionally under a returner.toml, and checks what was seen. */
final class ReturnerHost {
    static final String ADMIN = "/jeremistensura admin returner ";
    static final String[] ACCEPT = {"/jeremistensura admin startpaidservice", "learn returner", "click 0"};

    private ReturnerHost() {
    }

    static String accepted(String... lines) {
        return Host.run(Stream.concat(Stream.of(ACCEPT), Stream.of(lines)).toArray(String[]::new));
    }

    /**
     * Creates the directories, then writes the TOML to run/config/jeremistensura/returner.toml
     * under a new temporary folder before the host runs there, so each call starts from its own
     * config.
     */
    static String acceptedUnder(String toml, String... lines) throws IOException {
        Path folder = Files.createTempDirectory("jeremis-returner");
        Path config = Files.createDirectories(folder.resolve("run/config/jeremistensura")).resolve("returner.toml");
        Files.writeString(config, toml);
        return Host.run(folder, Stream.concat(Stream.of(ACCEPT), Stream.of(lines)).toArray(String[]::new));
    }

    static void sees(String out, String... expected) {
        for (String text : expected) {
            assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
        }
    }

    /**
     * Passes when some occurrence of then lies after the first occurrence of first: with first at
     * index 10 and then at 5 and 40, lastIndexOf gives 40 and the check holds.
     */
    static void seesInOrder(String out, String first, String then) {
        sees(out, first, then);
        assertTrue(out.indexOf(first) < out.lastIndexOf(then), "expected \"" + first + "\" before \"" + then + "\" in:\n" + out);
    }
}
