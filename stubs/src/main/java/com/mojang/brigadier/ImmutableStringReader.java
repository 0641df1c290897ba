// Stand-in for Brigadier's ImmutableStringReader, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
