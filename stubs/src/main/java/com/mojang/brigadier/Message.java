// Stand-in for Brigadier's Message, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
