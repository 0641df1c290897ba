// Stand-in for Brigadier's ParseResults, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier;

public class ParseResults {
}
