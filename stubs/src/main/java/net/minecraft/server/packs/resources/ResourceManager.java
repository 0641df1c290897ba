// Stand-in for Minecraft's ResourceManager, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Every resource under {@code data/<namespace>/<path>/}, keyed by {@code <namespace>:<path>/<rest>}. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Optional<Resource> getResource(ResourceLocation location);

    Set<String> getNamespaces();
}
