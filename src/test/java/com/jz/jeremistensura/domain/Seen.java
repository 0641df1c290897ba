package com.jz.jeremistensura.domain;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Checks on what the player saw in a host run. */
final class Seen {
    private Seen() {
    }

    /**
     * Each part is checked on its own, and a failure prints the whole output.
     */
    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }
}
