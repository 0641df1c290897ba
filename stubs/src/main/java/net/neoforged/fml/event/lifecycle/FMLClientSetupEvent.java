// Stand-in for NeoForge's FMLClientSetupEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
