// Stand-in for Mojang Serialization's MapCodec, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.serialization;

import java.util.function.Supplier;

/** Stands for how a block is (de)serialized; nothing is serialized here. */
public final class MapCodec<A> {
    private MapCodec() {
    }

    public static <A> MapCodec<A> unit(Supplier<A> factory) {
        return new MapCodec<>();
    }
}
