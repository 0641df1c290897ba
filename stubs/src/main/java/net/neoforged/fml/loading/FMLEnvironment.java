// Stand-in for NeoForge's FMLEnvironment, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The console host is a dedicated server. */
public final class FMLEnvironment {
    public static final Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
