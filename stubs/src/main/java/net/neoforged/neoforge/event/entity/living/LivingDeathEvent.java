// Stand-in for NeoForge's LivingDeathEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent {
}
