// Stand-in for Brigadier's Suggestions, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
