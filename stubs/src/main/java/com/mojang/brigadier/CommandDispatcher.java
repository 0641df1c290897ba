// Stand-in for Brigadier's CommandDispatcher, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier;

public class CommandDispatcher {
}
