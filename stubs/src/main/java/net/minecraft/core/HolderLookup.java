// Stand-in for Minecraft's HolderLookup, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    /** Access to the registries while loading and saving. */
    interface Provider {
        <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);
    }
}
