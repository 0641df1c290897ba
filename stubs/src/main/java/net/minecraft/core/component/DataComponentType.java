// Stand-in for Minecraft's DataComponentType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of item data; compared by identity, named by its id in BuiltInRegistries.DATA_COMPONENT_TYPE. */
public final class DataComponentType<T> {
    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}
