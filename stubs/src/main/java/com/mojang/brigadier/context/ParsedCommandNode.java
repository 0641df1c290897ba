// Stand-in for Brigadier's ParsedCommandNode, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.context;

public class ParsedCommandNode {
}
