// Stand-in for NeoForge's FMLEnvironment, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
