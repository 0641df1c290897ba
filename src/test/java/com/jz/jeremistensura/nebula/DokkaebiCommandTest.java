/*
 * Tests Dokkaebi scenario hosting and the world throne through scripted sessions. Some sessions
 * run on a temporary folder, so config can be written before a run and saved data read after it.
 * The throne helper reads that saved file directly instead of going through commands.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.nebula.PaidServiceTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Host;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;

class DokkaebiCommandTest {
    @Test
    void dokkaebiStartsAndInvitesScenariosAndReportsThem() throws IOException {
        Path folder = Files.createTempDirectory("dokkaebi");
        Files.createDirectories(folder.resolve("run/config"));
        // Defines a custom arena preset of grade d in the hosting config. Inviting with it is
        // refused until the dokkaebiUseCustom gamerule is set.
        Files.writeString(folder.resolve("run/config/jeremis_tensura-hosting.toml"), "[custom.arena]\ngrade = \"d\"\n");
        String out = Host.run(folder, "/jeremistensura admin StartPaidService", "race low_grade_dokkaebi",
                "/jeremistensura dokkaebi scenario invite Player d arena", "gamerule dokkaebiUseCustom true",
                "/jeremistensura dokkaebi scenario invite Player d arena", "/jeremistensura dokkaebi scenario start d",
                "/jeremistensura dokkaebi hosted");
        has(out, "Custom presets need /gamerule dokkaebiUseCustom true.", "A scenario has arrived from Player: Arena.",
                "Offered a Dokkaebi-hosted scenario to 1 player(s).", "Scenario started: ",
                "Hosted scenarios: 0 successful • 0 failed • stage low");
    }

    @Test
    void hostingIsRefusedBeforeTheServiceToNonDokkaebiAndAboveTheStage() {
        // Each refusal is tied to its step. First comes starting before the service, then hosting
        // before the race change. Last come grade b above the host's stage and the unknown grade
        // zz.
        String out = Host.run("/jeremistensura dokkaebi scenario start d", "/jeremistensura admin StartPaidService",
                "/jeremistensura dokkaebi scenario start d", "/jeremistensura dokkaebi hosted", "race low_grade_dokkaebi",
                "/jeremistensura dokkaebi scenario start b", "/jeremistensura dokkaebi scenario start zz");
        has(out, "Dokkaebi scenario authority: dormant until the Paid Service begins.", "Only a Dokkaebi can host scenarios.",
                "Only a Dokkaebi hosts scenarios.", "cannot host B-Grade Scenario.", "Unknown scenario grade: zz");
    }

    @Test
    void theKingClaimsTheWorldThroneAndReleasesItWhenNoLongerKing() throws IOException {
        Path folder = Files.createTempDirectory("throne");
        // Both runs share the folder, so the second run's check sees the throne file the first one
        // saved. Each run ticks 25 before the file is read.
        Host.run(folder, "race dokkaebi_king", "tick 25");
        assertEquals(true, throne(folder).contains("Owner"));
        Host.run(folder, "race great_dokkaebi", "tick 25");
        assertEquals(false, throne(folder).contains("Owner"));
    }

    /**
     * Decompresses the gzip file and decodes it as ISO-8859-1, which maps every byte to one char.
     * The binary data thus becomes a searchable string in which key names such as Owner stay
     * readable.
     */
    private static String throne(Path folder) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(
                folder.resolve("run/world/data/jeremis_tensura_dokkaebi_throne.dat")))) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }
}
