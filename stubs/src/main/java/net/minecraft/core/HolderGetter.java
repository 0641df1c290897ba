// Stand-in for Minecraft's HolderGetter, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Looks entries up by key, as a registry does. */
public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
}
