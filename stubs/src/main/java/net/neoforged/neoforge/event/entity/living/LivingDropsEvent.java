// Stand-in for NeoForge's LivingDropsEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.entity.living;

public class LivingDropsEvent {
}
