// Stand-in for Brigadier's Suggestion, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.suggestion;

public class Suggestion {
}
