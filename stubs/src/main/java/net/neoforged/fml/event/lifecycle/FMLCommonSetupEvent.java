// Stand-in for NeoForge's FMLCommonSetupEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
