// Stand-in for NeoForge's DeferredHolder, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.registries;

public class DeferredHolder {
}
