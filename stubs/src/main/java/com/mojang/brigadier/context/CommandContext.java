// Stand-in for Brigadier's CommandContext, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.context;

public class CommandContext {
}
