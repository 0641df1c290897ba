// Stand-in for NeoForge's Mod, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.fml.common;

public @interface Mod {
}
