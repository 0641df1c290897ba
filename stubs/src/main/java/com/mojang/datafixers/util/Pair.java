// Stand-in for DataFixerUpper's Pair, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.datafixers.util;

public class Pair {
}
