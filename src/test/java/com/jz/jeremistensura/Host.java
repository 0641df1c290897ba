package com.jz.jeremistensura;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the console host (net.minecraft.server.Main) with the mod in a child JVM, as the README's start command does,
 * feeds it host lines and returns what the player saw.
 */
public final class Host {
    private Host() {
    }

    public static String run(String... lines) {
        try {
            return run(Files.createTempDirectory("jeremis-host"), lines);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** As {@link #run(String...)} on a singleplayer (integrated) server. */
    public static String runSingleplayer(String... lines) {
        try {
            return run(Files.createTempDirectory("jeremis-host"), "-Djt.singleplayer=true", lines);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static String run(Path folder, String... lines) {
        return run(folder, "-Djt.singleplayer=false", lines);
    }

    private static String run(Path folder, String setting, String... lines) {
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        try {
            // A fixed seed (or -Djt.seed=N given to Maven) so the same lines give the same run.
            String seed = "-Djt.seed=" + System.getProperty("jt.seed", "1");
            Process process = new ProcessBuilder(List.of(java.toString(), setting, seed, "-cp", classpath, "net.minecraft.server.Main"))
                    .directory(folder.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException("the host did not stop:\n" + output);
            }
            return output;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
    }
}
