// Stand-in for Brigadier's SuggestionsBuilder, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
