// Stand-in for NeoForge's FMLPaths, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Paths inside the host's run folder ({@code run} under the working directory). */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path root = Paths.get("run").toAbsolutePath();
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
