package com.jz.jeremistensura;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

    /**
     * The caller's folder is kept, so a later run in the same folder starts with its saved config
     * and world.
     */
    public static String run(Path folder, String... lines) {
        return run(folder, "-Djt.singleplayer=false", lines);
    }

    private static Process start(Path folder, String setting) throws IOException {
        // The Surefire test class path is preferred, so the child sees the same classes as the
        // test. It falls back to this JVM's class path.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // A fixed seed (or -Djt.seed=N given to Maven) so the same lines give the same run.
        String seed = "-Djt.seed=" + System.getProperty("jt.seed", "1");
        return new ProcessBuilder(List.of(java.toString(), setting, seed, "-cp", classpath, "net.minecraft.server.Main"))
                .directory(folder.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    private static String run(Path folder, String setting, String... lines) {
        try {
            Process process = start(folder, setting);
            // The host gets every line, then "stop", then end of input, so it exits without
            // further input.
            process.getOutputStream().write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().close();
            // readAllBytes blocks until the child closes its output. The 120 s limit therefore
            // only counts after all output has ended.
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

    /** A host that the test talks to line by line, as a user who reads what each line printed before typing the next. */
    public static Session session() {
        try {
            return session(Files.createTempDirectory("jeremis-host"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** As {@link #session()} with its run folder in {@code folder}, whose files the test may edit between lines. */
    public static Session session(Path folder) {
        try {
            return new Session(start(folder, "-Djt.singleplayer=false"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static final class Session implements AutoCloseable {
        private final Process process;
        private final BufferedReader output;

        private Session(Process process) {
            this.process = process;
            this.output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        /** Sends the line and returns what it printed: the output up to a following 'tick 0', which changes nothing. */
        public String send(String line) {
            try {
                process.getOutputStream().write((line + "\ntick 0\n").getBytes(StandardCharsets.UTF_8));
                process.getOutputStream().flush();
                StringBuilder printed = new StringBuilder();
                // Reading stops at the marker that the extra 'tick 0' prints, or when the process
                // ends. The echoed "> tick 0" line is left out.
                for (String read = output.readLine(); read != null && !read.startsWith("[Host] Ticked 0 "); read = output.readLine()) {
                    if (!read.equals("> tick 0")) printed.append(read).append('\n');
                }
                return printed.toString();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }

        @Override
        public void close() {
            // The process is killed rather than sent "stop", so nothing it would do on shutdown is
            // waited for.
            process.destroyForcibly();
        }
    }
}
