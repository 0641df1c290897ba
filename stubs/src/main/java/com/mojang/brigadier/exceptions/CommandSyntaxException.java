// Stand-in for Brigadier's CommandSyntaxException, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
