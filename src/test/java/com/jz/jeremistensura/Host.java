package com.jz.jeremistensura;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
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

    /** As {@link #run(Path, String...)}, with {@code edit} (say, of a config file) done once the {@code before} lines have run. */
    public static String run(Path folder, List<String> before, Callable<?> edit, String... after) {
        return run(folder, "-Djt.singleplayer=false", before.toArray(String[]::new), edit, after);
    }

    private static String run(Path folder, String setting, String... lines) {
        return run(folder, setting, lines, null);
    }

    private static String run(Path folder, String setting, String[] lines, Callable<?> edit, String... after) {
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        try {
            Process process = new ProcessBuilder(List.of(java.toString(), setting, "-cp", classpath, "net.minecraft.server.Main"))
                    .directory(folder.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            StringWriter output = new StringWriter();
            if (edit != null) {
                // The host reads a line only when the one before it has run, so its echo of the marker follows them all.
                process.getOutputStream().write((String.join("\n", lines) + "\ntick 0\n").getBytes(StandardCharsets.UTF_8));
                process.getOutputStream().flush();
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    output.write(line + "\n");
                    if (line.equals("> tick 0")) break;
                }
                edit.call();
                lines = after;
            }
            process.getOutputStream().write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().close();
            in.transferTo(output);
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException("the host did not stop:\n" + output);
            }
            return output.toString();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
