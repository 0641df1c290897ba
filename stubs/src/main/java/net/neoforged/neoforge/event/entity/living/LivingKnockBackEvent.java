// Stand-in for NeoForge's LivingKnockBackEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.entity.living;

public class LivingKnockBackEvent {
}
