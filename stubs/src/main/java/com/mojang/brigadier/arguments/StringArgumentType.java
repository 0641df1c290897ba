// Stand-in for Brigadier's StringArgumentType, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
