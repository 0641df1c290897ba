// Stand-in for NeoForge's LivingDestroyBlockEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.entity.living;

public class LivingDestroyBlockEvent {
}
