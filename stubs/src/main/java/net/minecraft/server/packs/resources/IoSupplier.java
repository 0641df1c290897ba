// Stand-in for Minecraft's IoSupplier, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
