// Stand-in for Mojang Serialization's MapCodec, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.serialization;

import java.util.function.Supplier;

/** Stands for how a block is (de)serialized; here it only makes the block. */
public final class MapCodec<A> {
    private final Supplier<A> factory;

    private MapCodec(Supplier<A> factory) {
        this.factory = factory;
    }

    public static <A> MapCodec<A> unit(Supplier<A> factory) {
        return new MapCodec<>(factory);
    }

    public A create() {
        return factory.get();
    }
}
