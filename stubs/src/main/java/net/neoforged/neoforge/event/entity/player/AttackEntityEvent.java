// Stand-in for NeoForge's AttackEntityEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
