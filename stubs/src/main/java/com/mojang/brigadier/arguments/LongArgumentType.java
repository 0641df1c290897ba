// Stand-in for Brigadier's LongArgumentType, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
