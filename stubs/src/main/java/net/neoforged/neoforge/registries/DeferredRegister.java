// Stand-in for NeoForge's DeferredRegister, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.registries;

public class DeferredRegister {
}
