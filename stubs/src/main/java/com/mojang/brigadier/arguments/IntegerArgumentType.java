// Stand-in for Brigadier's IntegerArgumentType, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
