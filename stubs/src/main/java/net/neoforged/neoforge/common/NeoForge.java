// Stand-in for NeoForge's NeoForge, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.common;

public class NeoForge {
}
