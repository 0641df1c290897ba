// Stand-in for Brigadier's BoolArgumentType, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
