// Stand-in for Brigadier's LiteralCommandNode, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.tree;

public class LiteralCommandNode {
}
