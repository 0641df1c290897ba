// Stand-in for NeoForge's IMenuTypeExtension, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
