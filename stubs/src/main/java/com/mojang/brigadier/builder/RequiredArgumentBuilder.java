// Stand-in for Brigadier's RequiredArgumentBuilder, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder {
}
